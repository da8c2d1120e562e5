/*
 * Checks the DTC section against the demo vehicle, whose file holds P0301 and P0420. The tests
 * cover reading all modules or one module, resetting with and without confirmation, clearing the
 * list, opening a code's description, refusal while monitoring, and saving or sharing. openDtcs
 * connects in demo mode and opens section 2. The tests then drive the detail activity's menu and
 * the adapter's views the way taps would, and wait for mbBusy to clear after each background
 * operation.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norledor.forscancore.model.DtcItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DtcTest extends AppCase {
    /**
     * Set by openDtcs, which every test calls first.
     */
    DetailActivity detail;
    DtcListFragment section;

    void openDtcs() {
        connectDemo();
        detail = openSection(2);
        section = (DtcListFragment) shown(detail);
    }

    void read() {
        clickMenu(detail, AppResources.ViewIds.action_read_dtc);
        // Reading runs in the background, so results are checked only once mbBusy clears.
        assertTrue(Host.waitFor(() -> !model().mbBusy));
    }

    /** The rows the list shows, as their text */
    List<String> rows() {
        // Binds each child row fresh, with a null convertView and the real list as parent, and
        // collects its dtc_item text group by group.
        List<String> rows = new ArrayList<>();
        ExpandableListView list = detail.findViewById(AppResources.ViewIds.dtc_list);
        for (int g = 0; g < section.dtcAdapter.getGroupCount(); g++)
            for (int c = 0; c < section.dtcAdapter.getChildrenCount(g); c++) {
                View row = section.dtcAdapter.getChildView(g, c, false, null, list);
                rows.add(((TextView) row.findViewById(AppResources.ViewIds.dtc_item)).getText().toString());
            }
        return rows;
    }

    View groupButton(int id) {
        // The header of the first group holds that module's read and reset buttons; tests read
        // first, so group 0 exists when this is called.
        View header = section.dtcAdapter.getGroupView(0, true, null, detail.findViewById(AppResources.ViewIds.dtc_list));
        return header.findViewById(id);
    }

    @Test
    public void readAll() {
        openDtcs();
        read();
        assertEquals(List.of("P0301 Cylinder 1 misfire detected", "P0420 Catalyst system efficiency below threshold (bank 1)"), rows());
    }

    @Test
    public void readOneModule() {
        openDtcs();
        read();
        // Reads again for only the first group's module; the list still has two rows, and group
        // 0's module is PCM.
        groupButton(AppResources.ViewIds.read_dtc_button).performClick();
        assertTrue(Host.waitFor(() -> !model().mbBusy));
        assertEquals(2, rows().size());
        assertEquals("PCM", model().mDTCList.get(0).get(0).moduleId);
    }

    @Test
    public void resetAllOnlyAfterConfirmation() {
        openDtcs();
        // Reset is tried before any read: the negative button cancels it, so the next read still
        // finds both codes. Only after the positive button does the list hold the single row "No
        // DTCs found".
        clickMenu(detail, AppResources.ViewIds.action_reset_dtc);
        clickDialog(detail, AlertDialog.BUTTON_NEGATIVE);
        read();
        assertEquals(2, rows().size());
        clickMenu(detail, AppResources.ViewIds.action_reset_dtc);
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !model().mbBusy));
        assertEquals(List.of("No DTCs found"), rows());
    }

    @Test
    public void resetOneModuleAfterConfirmation() {
        openDtcs();
        read();
        // A reset for one module also asks for confirmation before it runs.
        groupButton(AppResources.ViewIds.reset_dtc_button).performClick();
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !model().mbBusy));
        assertEquals(List.of("No DTCs found"), rows());
    }

    @Test
    public void clearTheListAfterConfirmation() {
        openDtcs();
        read();
        clickMenu(detail, AppResources.ViewIds.action_clear);
        // The clear is checked right after the confirmation, with no wait on mbBusy: both the
        // model list and the adapter's groups must already be empty.
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(model().mDTCList.isEmpty());
        assertEquals(0, section.dtcAdapter.getGroupCount());
    }

    @Test
    public void tapACodeToSeeItsDescription() {
        openDtcs();
        read();
        // Group 0, child 1 is the second code, P0420; its description replaces the list in the
        // same detail container.
        section.onChildClick(null, null, 0, 1, 0);
        DtcDetailFragment description = (DtcDetailFragment) shown(detail);
        TextView text = description.getView().findViewById(AppResources.ViewIds.detail_value);
        assertTrue(text.getText().toString().startsWith("P0420 Catalyst system efficiency below threshold"));
    }

    @Test
    public void readAndResetAreRefusedWhileMonitoring() {
        openDtcs();
        startMonitoring();
        // While monitoring, both menu actions have no visible effect: no codes are read and no
        // reset confirmation appears.
        clickMenu(detail, AppResources.ViewIds.action_read_dtc);
        clickMenu(detail, AppResources.ViewIds.action_reset_dtc);
        assertTrue(model().mDTCList.isEmpty());
        assertEquals(null, dialog(detail));
        model().getPIDSModel().stopMonitoring();
        assertTrue(Host.waitFor(() -> !model().mbPM));
    }

    void saveMenu(int item) {
        read();
        // Grants storage permission and mounts external storage before the save menu opens; item
        // picks the dialog's choice, with 0 saving to Downloads and 1 sharing, as the two tests
        // below use it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clickMenu(detail, AppResources.ViewIds.action_save);
        clickDialogItem(detail, item);
    }

    @Test
    public void saveToDownloads() throws Exception {
        openDtcs();
        saveMenu(0);
        File saved = downloaded(section.fileName);
        String text = new String(Files.readAllBytes(saved.toPath()));
        // The saved text begins with a ===module DTC code=== header line, followed by that code's
        // row text.
        assertTrue(text, text.startsWith("===PCM DTC P0301===\nP0301 Cylinder 1 misfire detected\n"));
    }

    @Test
    public void sendThroughTheShareSheet() {
        openDtcs();
        saveMenu(1);
        // Sharing starts a chooser whose EXTRA_INTENT is the send intent; its stream is a content
        // URI for the file under the provider's temp path, named after the fragment's fileName.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.norledor.forscanlite.fileprovider/temp/" + section.fileName, stream.toString());
    }
}
