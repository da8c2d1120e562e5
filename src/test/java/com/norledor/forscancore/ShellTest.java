/*
 * Robolectric tests of the app's shell: the nine-entry main list, which section each entry opens
 * in one- and two-pane layouts, the info dialog, leaving on a second Back, the cache-clearing
 * reminder and the settings screen. Each test sets stored preferences or the Bluetooth shadow
 * first and only then calls launch() or connectDemo() from AppCase, and that order must be kept.
 * The helpers settings() and choose() open the settings section and call a preference's change
 * listener directly.
 */
package com.norledor.forscancore;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppCase {

    @Test
    public void startListsTheNineSections() {
        launch();
        ListView list = main.findViewById(android.R.id.list);
        // The count and the labels at positions 0 and 8 are fixed here, so adding or moving a
        // section changes these checks and the class order in eachSectionOpens.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("Vehicle information", list.getAdapter().getItem(0));
        assertEquals("Settings", list.getAdapter().getItem(8));
        // Launching must also leave the English resource file in the data folder under the app's
        // files directory.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "data/resources-en.bin").exists());
    }

    @Test
    public void aMissingResourceFileShowsTheErrorInsteadOfTheList() {
        // A resource language code with no file behind it must make the splash screen show an
        // error dialog, start no other activity and stay open.
        prefs().edit().putString("resource_language_preference_list", "xx").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog can come after setup() returns, so the test waits for it rather than checking
        // at once.
        assertTrue(Host.waitFor(() -> dialog(splash) != null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void eachSectionOpens() {
        launch();
        // Position i of this array must be the fragment class of list entry i, because the loop
        // passes the array index to openSection.
        Class<?>[] sections = {InformationFragment.class, LogFragment.class, DtcListFragment.class, PidTableFragment.class,
                DashboardFragment.class, GraphPidsFragment.class, TestsFragment2.class, ServiceProfileFragment.class, SettingsFragment.class};
        for (int id = 0; id < sections.length; id++) {
            DetailActivity detail = openSection(id);
            assertEquals(sections[id], shown(detail).getClass());
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void twoPaneShowsTheSectionBesideTheList() {
        launch();
        // The sw600dp-land qualifier gives the two-pane layout: section 0 is shown beside the list
        // at start, and selecting index 3 replaces it and sets the title to "Table".
        assertTrue(main.twoPane);
        assertTrue(shown(main) instanceof InformationFragment);
        main.onSectionSelected(3);
        assertTrue(shown(main) instanceof PidTableFragment);
        assertEquals("Table", main.getTitle().toString());
    }

    @Test
    public void informationShowsWhatTheCoreRead() {
        connectDemo();
        Fragment section = shown(openSection(0));
        TextView text = section.getView().findViewById(AppResources.ViewIds.main_detail);
        // Section 0's text must hold the VIN that the demo connection read.
        assertTrue(text.getText().toString().contains("VIN: 1FTEW1EP3KFA00001"));
    }

    @Test
    public void infoDialogShowsKernelTrialAndCoreText() {
        launch();
        clickMenu(main, AppResources.ViewIds.action_info);
        String text = shadowOf(dialog(main)).getMessage().toString();
        assertTrue(text, text.contains("Kernel version: 1.0.1"));
        assertTrue(text.contains("Trial version"));
        assertTrue(text.contains("Generic OBD-II core"));
    }

    @Test
    public void backTwiceExitsAndSwitchesBluetoothOff() {
        ConnectTest.pairAdapter();
        prefs().edit().putBoolean("bt_off_preference", true).commit();
        launch();
        // The first Back alone must leave the activity running. The second finishes it, and
        // because bt_off_preference is true the default Bluetooth adapter must then be disabled.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void databaseUpdateReminderClearsTheCache() throws Exception {
        launch();
        // A plain launch shows no dialog. After cleared_dbid is stored and the activity is paused
        // and resumed, the reminder must appear, and its positive button must delete the files in
        // the cache's temp folder and clear the model's clear-cache flag.
        assertNull(dialog(main));
        File temp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "temp/old.csv");
        assertTrue(temp.createNewFile());
        prefs().edit().putLong("cleared_dbid", 7).commit();
        controller.pause().resume();
        clickDialog(main, AlertDialog.BUTTON_POSITIVE);
        assertFalse(temp.exists());
        assertFalse(model().isClearCacheRequired());
    }

    PreferenceFragment settings() {
        // Each call runs openSection(8) again, so later calls get the settings fragment opened at
        // that time.
        return (PreferenceFragment) shown(openSection(8));
    }

    void choose(PreferenceFragment settings, String key, String value) {
        Preference preference = settings.findPreference(key);
        // Only the listener runs here, not the preference's own setValue, so every value the test
        // reads back must have been stored by the listener.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void settingsAreStoredUnderTheKeysTheirReadersUse() {
        connectDemo();
        PreferenceFragment settings = settings();
        choose(settings, "measurement_preference_list", "false");
        choose(settings, "instrument_color_preference_list", "3");
        choose(settings, "csv_delimiter_preference_list", ",");
        choose(settings, "connection_preference_list", "1");
        choose(settings, "autoconnect_preference_new", "2");
        choose(settings, "wifi_ip_preference", "127.0.0.1");
        // The listener maps each list key to the key its reader uses: "false" becomes the boolean
        // measurement_preference, the colour index reaches the PIDs model and the delimiter goes
        // to csv_delimiter_preference.
        assertFalse(model().getSharedPreferences().getBoolean("measurement_preference", true));
        assertEquals(3, model().getPIDSModel().getInstrumentColor());
        assertEquals(",", model().getSharedPreferences().getString("csv_delimiter_preference", ";"));
        assertEquals("1", ((ListPreference) settings.findPreference("connection_preference_list")).getValue());
        assertEquals("2", model().getSharedPreferences().getString("autoconnect_preference_new", "0"));
        assertEquals("Connection type", settings.findPreference("connection_preference_list").getTitle());
    }

    @Test
    public void withoutBluetoothTheChosenConnectionStays() {
        // With Bluetooth unsupported, a stored connection type of "30" must survive the launch and
        // appear as "USB FTDI" in the summary.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        prefs().edit().putString("connection_preference_list", "30").commit();
        launch();
        settings();
        assertEquals("USB FTDI", settings().findPreference("connection_preference_list").getSummary());
    }

    @Test
    public void settingsListThePairedBluetoothAdapter() {
        launch();
        ListPreference devices = (ListPreference) settings().findPreference("bluetooth_preference_list");
        // Before pairing, the device list holds only a placeholder. After pairAdapter, the
        // reopened settings must list the device as its name with the address in brackets and
        // store that address under bt_addr_preference.
        assertEquals("No paired devices", devices.getEntries()[0]);
        ConnectTest.pairAdapter();
        devices = (ListPreference) settings().findPreference("bluetooth_preference_list");
        assertEquals("OBDII (00:11:22:33:44:55)", devices.getEntries()[0]);
        assertEquals("00:11:22:33:44:55", prefs().getString("bt_addr_preference", null));
    }
}
