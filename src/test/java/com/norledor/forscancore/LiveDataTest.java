/*
 * Drives the live-data screens over a demo connection from start to finish. Each test connects,
 * calls open to show a section, then uses record to start monitoring, wait for buffer lines and
 * stop. Afterwards it checks the screens, the playback pane, the saved files or the share intents.
 * The fields detail and section belong to the last open call, so open must run before any helper
 * that reads them.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norledor.forscancore.model.PidsModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveDataTest extends AppCase {
    DetailActivity detail;
    PidsBaseFragment section;

    PidsModel pids() {
        return model().getPIDSModel();
    }

    /**
     * The shown fragment is cast to PidsBaseFragment, so open only suits sections whose fragment
     * extends it.
     */
    void open(int id) {
        detail = openSection(id);
        section = (PidsBaseFragment) shown(detail);
    }

    /** Starts monitoring, lets it record some lines and stops it */
    void record(int lines) {
        clickMenu(detail, AppResources.ViewIds.action_start);
        // Waiting on both conditions proves monitoring really began and the buffer holds at least
        // the requested line count, not merely that the menu item was clicked.
        assertTrue(Host.waitFor(() -> model().mbPM && pids().buffer.getBufferSize() >= lines));
        clickMenu(detail, AppResources.ViewIds.action_stop);
        // Stop completes asynchronously, so later checks wait for mbPM to clear before reading the
        // buffer.
        assertTrue(Host.waitFor(() -> !model().mbPM));
    }

    @Test
    public void tableShowsLiveValuesAndStopEndsMonitoring() throws Exception {
        connectDemo();
        open(3);
        record(3);
        GridView grid = detail.findViewById(AppResources.ViewIds.table_pids);
        // These are the first four cells in profile order, each formatted with its unit.
        String[] expected = {"80 °C", "750 rpm", "80 km/h", "20.0 %"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], ((TextView) grid.getChildAt(i).findViewById(AppResources.ViewIds.pid_value)).getText().toString());
        // The size is taken after stop, then the test sleeps 200 ms and idles the main thread once
        // more. An unchanged size proves no lines arrive once monitoring has ended.
        long recorded = pids().buffer.getBufferSize();
        Thread.sleep(200);
        Host.waitFor(() -> true);
        assertEquals(recorded, pids().buffer.getBufferSize());
        assertTrue(detail.getActionBar().isShowing());
    }

    @Test
    public void dashboardShowsLiveValues() {
        connectDemo();
        open(4);
        record(2);
        // Index 1 is the profile's second PID. A stored last value and a nonzero timestamp show
        // that the model itself was fed, not only the view.
        assertEquals(Integer.valueOf(3000), pids().profilePids.get(1).lastValue);
        assertTrue(pids().profilePids.get(1).timestamp > 0);
    }

    @Test
    public void graphShowsLiveValues() {
        connectDemo();
        open(5);
        record(2);
        assertEquals(Integer.valueOf(80), pids().profilePids.get(2).lastValue);
        assertTrue(pids().profilePids.get(2).timestamp > 0);
    }

    @Test
    public void startIsRefusedWhenNotConnected() {
        launch();
        open(3);
        clickMenu(detail, AppResources.ViewIds.action_start);
        assertEquals("Connect to the vehicle first.", shadowOf(dialog(detail)).getMessage().toString());
        assertFalse(model().mbPM);
    }

    @Test
    public void startWithAnEmptyProfileOffersTheProfileEditor() throws Exception {
        File vehicle = folder.newFile("no-known-pids.txt");
        // The file's only PID line names 0A, and the test expects this to leave nothing to
        // monitor, so start should offer the profile editor. The property is set before
        // connectDemo so the demo connection sees this file.
        Files.write(vehicle.toPath(), "vin 1FTEW1EP3KFA00002\npid 0A 1 100 100 10\n".getBytes());
        System.setProperty("obdsim.vehicle", vehicle.getPath());
        connectDemo();
        open(3);
        clickMenu(detail, AppResources.ViewIds.action_start);
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(detail) instanceof PidsProfileFragment);
        assertFalse(model().mbPM);
    }

    @Test
    public void playPaneSliderAndStepsMoveThroughTheLines() {
        connectDemo();
        open(3);
        record(4);
        long last = pids().buffer.getBufferSize() - 1;
        SeekBar slider = detail.findViewById(AppResources.ViewIds.pp_slider);
        TextView time = detail.findViewById(AppResources.ViewIds.pp_time);
        // With four or more lines recorded, the slider spans indexes 0 to size minus 1.
        assertEquals(last, slider.getMax());
        // Calling the listener with fromUser true stands in for a drag. Progress 1 must set
        // lastLineTime to 1 and the label to that line's time.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 1, true);
        assertEquals(1, pids().buffer.lastLineTime);
        assertEquals(model().getBufferTimeForLineCore(1), time.getText().toString());
        View stepForward = detail.findViewById(AppResources.ViewIds.pp_right_step1);
        stepForward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        stepForward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(2, pids().buffer.lastLineTime);
        assertEquals(2, slider.getProgress());
        assertEquals(model().getBufferTimeForLineCore(2), time.getText().toString());
    }

    @Test
    public void zoomInAndOut() {
        connectDemo();
        open(3);
        clickMenu(detail, AppResources.ViewIds.action_zoom_in);
        // One zoom-in stores scale 3 in the preferences and in the fragment. Two zoom-outs then
        // bring it to 1, one per click.
        assertEquals(3, prefs().getInt("pid_scale_preference", 0));
        assertEquals(3, ((PidsBaseFragment) shown(detail)).pidScale);
        clickMenu(detail, AppResources.ViewIds.action_zoom_out);
        clickMenu(detail, AppResources.ViewIds.action_zoom_out);
        assertEquals(1, ((PidsBaseFragment) shown(detail)).pidScale);
    }

    /** Records, then picks an entry of the save menu: 0 save, 1 save CSV, 2 send, 3 send CSV */
    void saveMenu(int item) {
        // Permissions and a mounted storage state are set before any saving, since saving writes
        // to the downloads folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connectDemo();
        open(3);
        record(3);
        clickMenu(detail, AppResources.ViewIds.action_save);
        clickDialogItem(detail, item);
    }

    void name(String name) {
        ((EditText) shadowOf(dialog(detail)).getView()).setText(name);
        clickDialog(detail, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void saveFslAndOpenItAgain() throws Exception {
        saveMenu(0);
        name("run1");
        List<String> lines = Files.readAllLines(downloaded("run1.fsl").toPath());
        assertEquals("pids 05 0C 0D 11", lines.get(2));
        // Three lines precede the data, with index 2 listing the PIDs. For example, 4 buffer lines
        // give a 7-line file.
        assertEquals(pids().buffer.getBufferSize() + 3, lines.size());
        clickMenu(detail, AppResources.ViewIds.action_open);
        clickDialogItem(detail, 0);
        assertTrue(model().mbLoad);
        assertEquals(0, pids().buffer.lastLineTime);
        assertEquals(Integer.valueOf(3000), pids().profilePids.get(1).lastValue);
        assertEquals(lines.size() - 3, pids().buffer.getBufferSize());
    }

    @Test
    public void saveCsvWithTheDelimiterOfTheSettings() throws Exception {
        prefs().edit().putString("csv_delimiter_preference", ",").commit();
        saveMenu(1);
        name("run2");
        List<String> lines = Files.readAllLines(downloaded("run2.csv").toPath());
        assertEquals("Time, s,ECT, °C,RPM, rpm,VSS, km/h,TP, %", lines.get(0));
        // Data cells hold the values without units, joined by the delimiter taken from the
        // settings.
        assertTrue(lines.get(1), lines.get(1).endsWith(",80,750,80,20.0"));
    }

    Uri sent() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Sending starts a chooser. The share intent is in its EXTRA_INTENT, and the file URI is
        // in that intent's EXTRA_STREAM.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void sendFsl() {
        saveMenu(2);
        assertTrue(sent().toString().matches("content://com.norledor.forscanlite.fileprovider/temp/LiveData_.*\\.fsl"));
    }

    @Test
    public void sendCsv() {
        saveMenu(3);
        assertTrue(sent().toString().matches("content://com.norledor.forscanlite.fileprovider/temp/LiveData_.*\\.csv"));
    }

    @Test
    public void imperialUnitsConvertTheValues() {
        prefs().edit().putBoolean("measurement_preference", false).commit();
        connectDemo();
        open(3);
        PidsModel.PidDetails speed = pids().profilePids.get(2);
        // With metric off, 80 km/h formats as 50 mph, and 49.7 mph maps back to the raw 80.
        assertEquals("50 mph", pids().formatWithUnit(speed, 80));
        assertEquals(Integer.valueOf(80), pids().toRawValue(speed, 49.7f));
        assertNotNull(pids().getPidTypes(speed));
    }
}
