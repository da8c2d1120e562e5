/*
 * Drives the app end to end against the simulated vehicle set up by AppCase. Each connection test
 * connects with one connection type, checks the VIN and the two stored DTCs, then disconnects
 * through the confirmation dialog. Wi-Fi tests start a local TcpServer, Bluetooth tests first pair
 * a shadow adapter, and USB tests only set the type. Further tests cover a failed connection, the
 * missing-adapter warning, the log section and both autoconnect modes.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norledor.forscancore.model.DtcItem;
import com.norledor.forscancore.model.LogEntry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obdsim.TcpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppCase {

    /** The host's part: a paired Bluetooth adapter named OBDII */
    static void pairAdapter() {
        // Grants BLUETOOTH_CONNECT so the app may list bonded devices, then gives the default
        // adapter one enabled state and one bonded device named OBDII.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("OBDII");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /**
     * Flattens mDTCList, which holds one inner list per group, into its codes in list order; the
     * vehicle file gives [P0301, P0420].
     */
    List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (ArrayList<DtcItem> group : model().mDTCList)
            for (DtcItem item : group)
                codes.add(item.dtcCode);
        return codes;
    }

    /** Connects with the settings' connection type, reads the VIN and the DTCs, disconnects */
    void connectsAndReads(String type) {
        // The connection type is committed before launch, so the connect tap that follows uses it.
        prefs().edit().putString("connection_preference_list", type).commit();
        launch();
        clickMenu(main, AppResources.ViewIds.action_connect);
        assertTrue("connected", Host.waitFor(() -> model().mbConnected));
        assertTrue(model().getVehicleInfoCore().contains("VIN: 1FTEW1EP3KFA00001"));
        // The read runs in the background; mbBusy clears when it ends, so the codes are compared
        // only after that.
        model().readDTC(null);
        assertTrue(Host.waitFor(() -> !model().mbBusy));
        assertEquals(List.of("P0301", "P0420"), codes());
        clickMenu(main, AppResources.ViewIds.action_disconnect);
        // Disconnect asks for confirmation, and the positive button confirms it.
        clickDialog(main, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !model().mbConnected));
    }

    @Test
    public void demoConnectsAndDisconnects() {
        connectDemo();
        assertTrue(model().getVehicleInfoCore().contains("VIN: 1FTEW1EP3KFA00001"));
        clickMenu(main, AppResources.ViewIds.action_disconnect);
        clickDialog(main, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !model().mbConnected));
    }

    @Test
    public void wifi() throws Exception {
        // Port 0 lets the server pick a free port, and that port is then written to the Wi-Fi
        // settings.
        int port = TcpServer.start(0);
        prefs().edit().putString("wifi_ip_preference", "127.0.0.1").putString("wifi_port_preference", "" + port).commit();
        // Type "1" is the same type the failure test pairs with the Wi-Fi address and port.
        connectsAndReads("1");
    }

    @Test
    public void bluetoothServiceRecord() {
        // Without this pairing, type "10" stops at the adapter warning, as
        // incompleteSettingsShowTheAdapterWarning checks.
        pairAdapter();
        connectsAndReads("10");
    }

    @Test
    public void bluetoothReflective() {
        pairAdapter();
        connectsAndReads("11");
    }

    @Test
    public void bluetoothByAddress() {
        pairAdapter();
        connectsAndReads("5");
    }

    @Test
    public void usbFtdi() {
        // The USB types need no host setup in these tests.
        connectsAndReads("30");
    }

    @Test
    public void usbCh34x() {
        connectsAndReads("31");
    }

    @Test
    public void usbProlific() {
        connectsAndReads("21");
    }

    @Test
    public void usbUniversal() {
        connectsAndReads("32");
    }

    @Test
    public void incompleteSettingsShowTheAdapterWarning() {
        // Type "10" is set but no adapter is paired, so connect shows a dialog instead of
        // starting, and mbConnecting stays false.
        prefs().edit().putString("connection_preference_list", "10").commit();
        launch();
        clickMenu(main, AppResources.ViewIds.action_connect);
        assertNotNull(dialog(main));
        assertFalse(model().mbConnecting);
    }

    @Test
    public void failureEndsDisconnectedWithTheReasonInTheLog() throws Exception {
        int closed;
        // Binding to port 0 finds a free port; closing the socket at the end of the try leaves
        // that port with no listener, so the connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        prefs().edit().putString("wifi_ip_preference", "127.0.0.1").putString("wifi_port_preference", "" + closed)
                .putString("connection_preference_list", "1").commit();
        launch();
        clickMenu(main, AppResources.ViewIds.action_connect);
        // Waits for the attempt to end rather than for a connection, then requires that it failed
        // and that the log gives the reason.
        assertTrue(Host.waitFor(() -> !model().mbConnecting));
        assertFalse(model().mbConnected);
        assertTrue(log().contains("Connection failed"));
    }

    /**
     * Joins every log message with newlines, so a test can search the whole log with contains.
     */
    String log() {
        StringBuilder text = new StringBuilder();
        for (LogEntry entry : model().mLog)
            text.append(entry.message).append('\n');
        return text.toString();
    }

    @Test
    public void logSectionShowsWhatWasSentAndAnswered() {
        connectDemo();
        // The log records each command with its answer as "command -> answer"; in demo mode, ATZ
        // is answered with the ELM327 version line.
        assertTrue(log().contains("ATZ -> ELM327 v1.5"));
        // Section 1 is the log, opened in the detail activity.
        LogFragment section = (LogFragment) shown(openSection(1));
        ListAdapter lines = section.getListAdapter();
        assertEquals(model().mLog.size(), lines.getCount());
        // Row 0 of the list is the "Connected" entry, the last one written, so the section shows
        // the log newest first while still showing every entry.
        View newest = lines.getView(0, null, section.getListView());
        assertEquals("Connected", ((TextView) newest.findViewById(AppResources.ViewIds.log_message)).getText().toString());
    }

    @Test
    public void autoconnectOnStart() {
        // Autoconnect value "1" connects at start with no menu tap.
        prefs().edit().putBoolean("demo_preference", true).putString("autoconnect_preference_new", "1").commit();
        launch();
        assertTrue(Host.waitFor(() -> model().mbConnected));
    }

    @Test
    public void autoconnectTwoOpensTheDashboardAndMonitors() {
        prefs().edit().putBoolean("demo_preference", true).putString("autoconnect_preference_new", "2").commit();
        launch();
        assertTrue(Host.waitFor(() -> model().mbConnected));
        Host.waitFor(() -> true);
        // With autoconnect value "2", the app itself starts the detail activity with the dashboard
        // once connected, and follow picks that activity up.
        DetailActivity detail = Host.follow(DetailActivity.class).get();
        assertTrue(shown(detail) instanceof DashboardFragment);
        assertTrue(Host.waitFor(() -> model().mbPM));
        // Stops monitoring and waits for mbPM to clear, so the test does not end with monitoring
        // still running.
        model().getPIDSModel().stopMonitoring();
        assertTrue(Host.waitFor(() -> !model().mbPM));
    }
}
