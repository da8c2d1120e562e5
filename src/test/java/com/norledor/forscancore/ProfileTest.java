/*
 * Tests the PID profile editor reached from section 3 of a demo connection. openEditor connects,
 * opens that section and switches to the editor through the settings item. The tests then change
 * the module, the PID list, the per-PID settings and the saved profile files. profile reads the
 * model's current PIDs by display name, so it reflects every edit immediately.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norledor.forscancore.model.PidsModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppCase {
    DetailActivity detail;
    PidsProfileFragment editor;

    PidsModel pids() {
        return model().getPIDSModel();
    }

    List<String> profile() {
        List<String> names = new ArrayList<>();
        for (PidsModel.PidDetails pid : pids().profilePids)
            names.add(pid.displayName(pids().isAllModule()));
        return names;
    }

    /** Opens the profile editor from the table screen */
    void openEditor() {
        connectDemo();
        detail = openSection(3);
        clickMenu(detail, AppResources.ViewIds.action_settings);
        editor = (PidsProfileFragment) shown(detail);
    }

    void tapRow(int position) {
        ListView list = detail.findViewById(AppResources.ViewIds.profile_pids);
        // Clicking a row through the list's shadow is followed by an idle, so the dialog or
        // fragment it opens is shown before the test reads it.
        shadowOf(list).performItemClick(position);
        Host.waitFor(() -> true);
    }

    @Test
    public void editorShowsTheModuleProfile() {
        openEditor();
        assertEquals(List.of("ECT", "RPM", "VSS", "TP"), profile());
        // The adapter holds five rows for four PIDs: row 0 chooses the module, and rows 1 to 4 are
        // the PIDs.
        assertEquals(5, editor.profileAdapter.getCount());
    }

    @Test
    public void chooseAllModulesWithItsOneTimeWarningThenTheModule() {
        openEditor();
        tapRow(0);
        clickDialogItem(detail, 0);
        // The first choice of all modules shows a one-time warning titled All modules.
        assertEquals("All modules", shadowOf(dialog(detail)).getTitle().toString());
        assertTrue(pids().isAllModule());
        assertEquals("PCM.ECT", profile().get(0));
        tapRow(0);
        clickDialogItem(detail, 1);
        assertEquals("PCM", pids().currentModule.name);
        assertEquals(List.of("ECT", "RPM", "VSS", "TP"), profile());
    }

    @Test
    public void addAPidWithTheFilter() {
        openEditor();
        clickMenu(detail, AppResources.ViewIds.action_add);
        PidAddFragment add = (PidAddFragment) shown(detail);
        ((EditText) detail.findViewById(AppResources.ViewIds.filter_input)).setText("fuel");
        // The filter updates asynchronously, so the test waits until only one matching entry is
        // left. Checking that entry adds FLI to the profile.
        Host.waitFor(() -> add.pidListAdapter.getCount() == 1);
        View row = add.pidListAdapter.getView(0, null, add.pidList);
        ((CheckBox) row.findViewById(AppResources.ViewIds.selected_button)).setChecked(true);
        upToParent(detail);
        assertTrue(shown(detail) instanceof PidsProfileFragment);
        assertEquals(List.of("ECT", "RPM", "VSS", "TP", "FLI"), profile());
    }

    @Test
    public void removeReorderAndTheLiveDataScreenShowsTheProfile() {
        openEditor();
        View row = editor.profileAdapter.getView(2, null, editor.profileList);
        // Row 2 is RPM, the one after the module row, and its delete button removes it from the
        // profile.
        row.findViewById(AppResources.ViewIds.delete_button).performClick();
        editor.profileAdapter.movePid(2, -1);
        assertEquals(List.of("TP", "ECT", "VSS"), profile());
        upToParent(detail);
        Host.waitFor(() -> true);
        PidTableFragment table = (PidTableFragment) shown(detail);
        // Returning to the table shows the edited profile: three entries, with TP first.
        assertEquals(3, table.adapter.getCount());
        assertEquals("TP", table.adapter.getItem(0).name);
    }

    @Test
    public void clearAfterConfirmation() {
        openEditor();
        clickMenu(detail, AppResources.ViewIds.action_clear);
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(profile().isEmpty());
    }

    @Test
    public void saveTheProfileAndOpenItAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openEditor();
        clickMenu(detail, AppResources.ViewIds.action_save);
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        // The saved file is named after the module. Clearing and then opening the first entry
        // restores the four PIDs.
        assertTrue(downloaded("PIDProfile.PCM").exists());
        clickMenu(detail, AppResources.ViewIds.action_clear);
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        clickMenu(detail, AppResources.ViewIds.action_open);
        clickDialogItem(detail, 0);
        assertEquals(List.of("ECT", "RPM", "VSS", "TP"), profile());
    }

    PidDetailFragment openDetails(int row) {
        openEditor();
        tapRow(row);
        return (PidDetailFragment) shown(detail);
    }

    void enter(int input, String text) {
        EditText field = detail.findViewById(input);
        field.setText(text);
        // The done action on the keyboard is what commits the text, so a field is filled and then
        // confirmed.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor(() -> true);
    }

    String text(int id) {
        return ((EditText) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void unitTypesListTheCurrentOneAndAChangeOfUnitChangesMinMax() {
        PidDetailFragment details = openDetails(1);
        enter(AppResources.ViewIds.min_input, "50");
        assertEquals("50", text(AppResources.ViewIds.min_input));
        CheckBox celsius = details.typeRows.get(0).findViewById(200);
        CheckBox fahrenheit = details.typeRows.get(1).findViewById(201);
        assertTrue(celsius.isChecked());
        fahrenheit.performClick();
        assertTrue(fahrenheit.isChecked() && !celsius.isChecked());
        // Switching to Fahrenheit converts the stored minimum, so 50 °C becomes 122 (50 × 9 / 5 +
        // 32).
        assertEquals("122", text(AppResources.ViewIds.min_input));
        assertEquals("122 °F", pids().formatWithUnit(details.pidDetails, 90));
        // back to the page: its view is made again and shows the unit types anew
        detail.getFragmentManager().beginTransaction().detach(details).commitNow();
        detail.getFragmentManager().beginTransaction().attach(details).commitNow();
        assertTrue(((CheckBox) detail.findViewById(201)).isChecked());
    }

    @Test
    public void minAndMaxAreKeptAndAMinNotBelowTheMaxIsDropped() {
        PidDetailFragment details = openDetails(2);
        enter(AppResources.ViewIds.max_input, "6000");
        // The entry 6000 is kept as 24000, four times the shown value.
        assertEquals(Integer.valueOf(24000), pids().getUserMax(details.pidDetails));
        enter(AppResources.ViewIds.min_input, "7000");
        // A minimum of 7000 is not below 6000, so it is rejected with this message, the field is
        // emptied and no minimum is stored.
        assertEquals("The minimum must be less than the maximum.", shadowOf(dialog(detail)).getMessage().toString());
        assertEquals("", text(AppResources.ViewIds.min_input));
        assertNull(pids().getUserMin(details.pidDetails));
        enter(AppResources.ViewIds.min_input, "-");
        // A lone minus sign is not a number, so the field is emptied.
        assertEquals("", text(AppResources.ViewIds.min_input));
        enter(AppResources.ViewIds.min_input, "500");
        // The entry 500 is kept as 2000, the same factor of four as the maximum.
        assertEquals(Integer.valueOf(2000), pids().getUserMin(details.pidDetails));
    }

    @Test
    public void precisionAndDisplayTypeAreKept() {
        PidDetailFragment details = openDetails(4);
        ((Spinner) detail.findViewById(AppResources.ViewIds.precision_input)).setSelection(3);
        ((Spinner) detail.findViewById(AppResources.ViewIds.display_type_input)).setSelection(2);
        Host.waitFor(() -> true);
        // Spinner position 3 stores precision 2, so 51 formats as 20.00. Display type position 2
        // stores type 2.
        assertEquals(2, pids().getUserPrecision(details.pidDetails));
        assertEquals("20.00", pids().formatValue(details.pidDetails, 51));
        assertEquals(2, pids().getDisplayType(details.pidDetails));
    }
}
