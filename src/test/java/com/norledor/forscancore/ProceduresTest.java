/*
 * Exercises the test and service procedure screens over a demo connection. open connects, shows a
 * section and keeps its procedure controller. select clicks a list row through the list fragment,
 * and run also starts the procedure and waits until both mbBusy and mbAT are clear. Results are
 * read from the controller's mACModelsList: index 0 is the log, 1 the progress and 2 the DTC or
 * table model, depending on the procedure.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.LogEntry;
import com.norledor.forscancore.model.ac.ACDTCModelController;
import com.norledor.forscancore.model.ac.ACLogModelController;
import com.norledor.forscancore.model.ac.ACProgressModelController;
import com.norledor.forscancore.model.ac.ACTableModelController;
import com.norledor.forscancore.model.ac.TestsExpandableListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProceduresTest extends AppCase {
    DetailActivity detail;
    TestsFragment section;
    ATModelController procedures;

    /**
     * Connecting comes first, so every test using open runs with a live demo link.
     */
    void open(int id) {
        connectDemo();
        detail = openSection(id);
        section = (TestsFragment) shown(detail);
        procedures = section.testController;
    }

    com.norledor.forscancore.fragments.TestsFragment list() {
        // The list is a nested fragment found by the tag tabTests plus the section's suffix, so it
        // is only present once open has run.
        return (com.norledor.forscancore.fragments.TestsFragment) detail.getFragmentManager().findFragmentByTag("tabTests" + section.tagSuffix);
    }

    TestsExpandableListAdapter adapter() {
        ExpandableListView view = list().getView().findViewById(AppResources.ViewIds.tests_list);
        return (TestsExpandableListAdapter) view.getExpandableListAdapter();
    }

    void select(int group, int child) {
        // A child click is simulated by building the row view from the adapter and passing it to
        // onChildClick. The idle that follows lets the selection reach the menu.
        list().onChildClick(null, adapter().getChildView(group, child, false, null, null), group, child, 0);
        Host.waitFor(() -> true);
    }

    void run(int group, int child) {
        select(group, child);
        clickMenu(detail, AppResources.ViewIds.action_start);
        // Waiting for both flags means the model is idle and the procedure has finished, so log
        // and result checks see the final state.
        assertTrue(Host.waitFor(() -> !model().mbBusy && !procedures.mbAT));
    }

    List<String> log() {
        List<String> lines = new ArrayList<>();
        for (LogEntry entry : ((ACLogModelController) procedures.mACModelsList.get(0)).mLogRecordList)
            lines.add(entry.message);
        return lines;
    }

    boolean startOffered() {
        // The options menu is rebuilt and idled before it is read, because item visibility is only
        // settled when the menu is prepared again.
        detail.invalidateOptionsMenu();
        Host.waitFor(() -> true);
        return shadowOf(detail).getOptionsMenu().findItem(AppResources.ViewIds.action_start).isVisible();
    }

    @Test
    public void testsListTheirProceduresAndSelectingOneOffersStart() {
        open(6);
        assertEquals(2, adapter().getGroupCount());
        assertEquals("Readiness monitors", ((ATModelController.ATRecord) adapter().getChild(1, 1)).title);
        // No procedure is selected yet, so start stays hidden until a row is chosen.
        assertFalse(startOffered());
        select(1, 1);
        assertTrue(startOffered());
    }

    @Test
    public void startFillsTheLogTheProgressAndTheDtcTab() {
        open(6);
        run(1, 0);
        assertEquals(List.of("Read the DTCs", "OK"), log());
        // A progress value of 1000 shows as 100% in the progress view.
        assertEquals(1000, ((ACProgressModelController) procedures.mACModelsList.get(1)).iCurrent);
        assertEquals("100%", ((TextView) detail.findViewById(AppResources.ViewIds.progress_number)).getText().toString());
        ACDTCModelController dtcs = (ACDTCModelController) procedures.mACModelsList.get(2);
        // The raw entry keeps its template tags, and the view shows it with the tag cut, so
        // %%h(P0301)() becomes P0301.
        assertEquals("%%h(P0301)() Cylinder 1 misfire detected\n", dtcs.mDTCDescriptionsList.get(0));
        TabHost tabs = detail.findViewById(android.R.id.tabhost);
        assertEquals("tabDTC", tabs.getCurrentTabTag());
        TextView shown = detail.findViewById(AppResources.ViewIds.dtc_description);
        assertTrue(shown.getText().toString().startsWith("P0301 Cylinder 1 misfire detected"));
    }

    @Test
    public void readinessFillsTheTableTab() {
        open(6);
        run(1, 1);
        ACTableModelController table = (ACTableModelController) procedures.mACModelsList.get(2);
        assertEquals(List.of("Readiness"), table.mSections);
        assertEquals("ON", table.mRows.get(0).get(0)[1]);
        // The readiness table is one section; its first two rows carry ON and 2 in column 1, and
        // there are eight rows in total.
        assertEquals("2", table.mRows.get(0).get(1)[1]);
        assertEquals(8, table.mRows.get(0).size());
        assertEquals("tabTable", ((TabHost) detail.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void stopEndsAProcedureThatCanBeStopped() {
        open(6);
        select(1, 1);
        clickMenu(detail, AppResources.ViewIds.action_start);
        // This procedure can be stopped while running. Stopping it logs Stopped and leaves fewer
        // than the full eight rows.
        assertTrue(procedures.mbATCanBeStopped);
        clickMenu(detail, AppResources.ViewIds.action_stop);
        assertTrue(Host.waitFor(() -> !model().mbBusy));
        assertTrue(log().contains("Stopped"));
        assertTrue(((ACTableModelController) procedures.mACModelsList.get(2)).mRows.get(0).size() < 8);
    }

    void saveMenu(int item) {
        // Write permission and a mounted state must be set before the save menu is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(6);
        run(0, 0);
        clickMenu(detail, AppResources.ViewIds.action_save);
        clickDialogItem(detail, item);
    }

    @Test
    public void saveTheResultsToDownloads() throws Exception {
        saveMenu(0);
        File saved = downloaded(section.saveFileName);
        String text = new String(Files.readAllBytes(saved.toPath()));
        // Saved results use CRLF line endings and begin with the log section header.
        assertTrue(text, text.startsWith("=== Log ===\r\nRead the VIN\r\n"));
        assertTrue(text.contains("VIN: 1FTEW1EP3KFA00001\r\n"));
    }

    @Test
    public void sendTheResults() {
        saveMenu(1);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // Sending shares the same file name as saving, from the provider's temp path.
        assertEquals("content://com.norledor.forscanlite.fileprovider/temp/" + section.saveFileName, stream.toString());
    }

    @Test
    public void clearAfterConfirmation() {
        open(6);
        run(1, 0);
        clickMenu(detail, AppResources.ViewIds.action_clear);
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(log().isEmpty());
        assertTrue(((ACDTCModelController) procedures.mACModelsList.get(2)).mDTCDescriptionsList.isEmpty());
        // Confirming clear empties the log and the DTC model, after which save is no longer
        // offered.
        assertFalse(procedures.isSaveAvailable());
    }

    @Test
    public void startIsRefusedWhenNotConnected() {
        launch();
        detail = openSection(6);
        clickMenu(detail, AppResources.ViewIds.action_start);
        // Without a connection, start only shows this message and never sets mbBusy.
        assertEquals("Connect to the vehicle first.", shadowOf(dialog(detail)).getMessage().toString());
        assertFalse(model().mbBusy);
    }

    @Test
    public void serviceRunsAfterTheRiskIsAcknowledgedOnce() {
        open(7);
        assertEquals("Clear the DTCs", ((ATModelController.ATRecord) adapter().getChild(0, 0)).title);
        select(0, 0);
        clickMenu(detail, AppResources.ViewIds.action_start);
        // A service procedure first asks the user to accept the risk. Accepting runs it, and the
        // DTC model then holds the no-DTC text.
        assertEquals("Service procedures are not safe", shadowOf(dialog(detail)).getTitle().toString());
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !model().mbBusy && !procedures.mbAT));
        assertTrue(log().contains("DTCs cleared"));
        assertEquals("No DTCs found\n", ((ACDTCModelController) procedures.mACModelsList.get(2)).mDTCDescriptionsList.get(0));
        clickMenu(detail, AppResources.ViewIds.action_start);
        // The second start shows no dialog, so the acceptance is remembered once given.
        assertNull(dialog(detail));
        assertTrue(Host.waitFor(() -> !model().mbBusy && !procedures.mbAT));
    }
}
