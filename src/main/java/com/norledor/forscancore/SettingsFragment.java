/*
 * Builds the settings screen from the preferences XML, shows each current choice as its summary,
 * and attaches change listeners. Most list listeners call setValue before reading getEntry, so the
 * summary shows the new choice. Some of them also copy the value under a separate
 * SharedPreferences key. The connection-type list is built in code, and its Bluetooth entries
 * appear only when the device has a Bluetooth adapter. The Bluetooth device list is filled from
 * paired devices plus an optional hand-typed MAC. bluetoothPreference ties onCreate to macListener
 * so that a new MAC rebuilds that list.
 */
package com.norledor.forscancore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.norledor.forscancore.model.FSGUIEvent;

import java.util.ArrayList;
import java.util.Set;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {
	ListPreference bluetoothPreference;

	/**
	 * Besides updating the summary, stores the choice as a boolean under "measurement_preference",
	 * converted by AppUtils.parseBoolean.
	 */
	Preference.OnPreferenceChangeListener measurementListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			ListPreference list = (ListPreference) prefs;
			list.setValue(newVal.toString());
			prefs.setSummary(list.getEntry());
			saveMeasurementUnit(list, newVal.toString());

			return true;
		}

	};

	Preference.OnPreferenceChangeListener instrumentColorListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			ListPreference list = (ListPreference) prefs;
			list.setValue(newVal.toString());
			prefs.setSummary(list.getEntry());
			saveInstrumentColor(list, newVal.toString());

			return true;
		}

	};

	/**
	 * Mirrors the chosen delimiter into "csv_delimiter_preference" as well as updating the
	 * summary.
	 */
	Preference.OnPreferenceChangeListener csvDelimiterListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			ListPreference list = (ListPreference) prefs;
			list.setValue(newVal.toString());
			prefs.setSummary(list.getEntry());
			saveCsvDelimiter(list, newVal.toString());

			return true;
		}

	};

	// ////////////////////
	// Connection
	// ////////////////////

	Preference.OnPreferenceChangeListener connectionListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			ListPreference list = (ListPreference) prefs;
			list.setValue(newVal.toString());
			prefs.setSummary(list.getEntry());

			return true;
		}

	};

	// ////////////////////
	// BT
	// ////////////////////
	Preference.OnPreferenceChangeListener bluetoothListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			ListPreference list = (ListPreference) prefs;
			list.setValue(newVal.toString());
			prefs.setSummary(list.getEntry());
			saveBluetoothAddress(list, newVal.toString());

			return true;
		}

	};

	/**
	 * A MAC written as six colon-separated byte pairs is 17 characters long; any other length
	 * shows the default hint text as the summary instead.
	 */
	Preference.OnPreferenceChangeListener macListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			EditTextPreference edit = (EditTextPreference) prefs;

			String mac = edit.getEditText().getText().toString();
			if (mac.length() != 17) {
				mac = getResources().getString(
						AppResources.StringIds.bluetooth_mac_preference_summ);
			}

			prefs.setSummary(mac);
			// The value is saved explicitly before the list is rebuilt, because
			// populateBluetoothDevices reads "bluetooth_mac_preference" from SharedPreferences,
			// and the new value would otherwise not yet be stored there.
			saveBluetoothMac(prefs, newVal.toString());
			Log.d("FSLITE_LOG_TAG", "Pref changed");

			// re-populate BT devices after MAC address change
			if (bluetoothPreference != null) {
				Log.d("FSLITE_LOG_TAG",
						"Init BT, entry " + bluetoothPreference.getEntry());
				populateBluetoothDevices(bluetoothPreference);

				Log.d("FSLITE_LOG_TAG",
						"Entry" + bluetoothPreference.getEntry());
				bluetoothPreference.setSummary(bluetoothPreference.getEntry());

			}

			return true;
		}

	};

	/**
	 * Shared by the Wi-Fi IP and port fields; the summary is taken from the dialog's text box.
	 */
	Preference.OnPreferenceChangeListener addressListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			EditTextPreference edit = (EditTextPreference) prefs;
			String ip = edit.getEditText().getText().toString();
			prefs.setSummary(ip);

			return true;
		}

	};

	// ////////////////////
	// AutoConnect
	// ////////////////////
	Preference.OnPreferenceChangeListener autoConnectListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			ListPreference list = (ListPreference) prefs;
			list.setValue(newVal.toString());
			prefs.setSummary(list.getEntry());

			return true;
		}

	};

	/**
	 * Used for the language list: after updating the summary it shows a dialog with a single close
	 * button, saying that the app must be restarted.
	 */
	Preference.OnPreferenceChangeListener restartListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference prefs, Object newVal) {

			ListPreference list = (ListPreference) prefs;
			list.setValue(newVal.toString());
			prefs.setSummary(list.getEntry());

			FSGUIEvent event = new FSGUIEvent();
			event.mLabel = getResources()
					.getString(
							AppResources.StringIds.message_app_restart_needed);
			event.mType = FSGUIEvent.F_TYPE_LABEL;
			event.mButtons = FSGUIEvent.F_BUTTON_CLOSE;
			ActionDialogFragment infoDialog = ActionDialogFragment
					.newInstance(event, null, null);
			infoDialog.show(getFragmentManager(), "action");

			return true;
		}

	};

	/**
	 * Fills the list in this order: first the hand-typed MAC when it is 17 characters long, then
	 * every paired device as "name (address)", with the address used when the name is null. The
	 * preselected device is the first paired address that matches "bt_addr_preference" ignoring
	 * case. When nothing is stored, it is the first paired device whose name contains "OBD".
	 * Otherwise index 0 is used. For example, with a typed MAC, paired devices Phone and OBDII,
	 * and nothing stored, index 2 is chosen.
	 */
	private void populateBluetoothDevices(ListPreference list) {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			return;
		}

		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

		SharedPreferences pref = list.getSharedPreferences();
		String device = pref.getString("bt_addr_preference", null);

		ArrayList<CharSequence> arrNames = new ArrayList<CharSequence>();
		ArrayList<CharSequence> arrDevices = new ArrayList<CharSequence>();

		int selected = -1;
		int index = 0;

		String mac = pref.getString("bluetooth_mac_preference", null);
		// The typed MAC is only ever chosen through the fallback to index 0, since the matching
		// loop starts after it.
		if (mac != null && mac.length() == 17) {
			String name = mac + " (" + mac + ")";
			arrNames.add(name);
			arrDevices.add(mac);
			index++;
		}

		for (BluetoothDevice btDevice : pairedDevices) {
			String address = btDevice.getAddress();
			String name = btDevice.getName();

			if (name == null) {
				name = address;
			}

			arrNames.add(name + " (" + address + ")");
			arrDevices.add(btDevice.getAddress());

			if (selected < 0) {
				if (device != null) {
					if (device.equalsIgnoreCase(address)) {
						selected = index;
					}
				} else {
					if (name.contains("OBD")) {
						selected = index;
					}
				}
			}
			index++;
		}

		// When there is no typed MAC and no paired devices, index 0 refers to nothing, but the
		// arrays are empty then and the else branch fills the list instead.
		if (selected < 0) {
			selected = 0;
		}

		if (arrNames.size() > 0) {
			list.setEntries(arrNames.toArray(new CharSequence[arrNames.size()]));
			list.setEntryValues(arrDevices.toArray(new CharSequence[arrDevices
					.size()]));
			list.setValueIndex(selected);

			Log.d("FSLITE_LOG_TAG",
					"arrDevices size > 0, " + arrDevices.get(selected));
			// Writing the selected address back means that after the first fill a stored address
			// exists, and from then on the "OBD" name rule no longer applies.
			saveBluetoothAddress(list, (String) arrDevices.get(selected));

		} else {
			// With no devices at all, the list falls back to the placeholder arrays, and nothing
			// is written to "bt_addr_preference".
			list.setEntries(getResources().getStringArray(
					AppResources.ArrayIds.null_type_array));
			list.setEntryValues(getResources().getStringArray(
					AppResources.ArrayIds.null_value_array));
			list.setValueIndex(0);
		}

	}

	private void saveMeasurementUnit(ListPreference list, String value) {
		SharedPreferences prefs = list.getSharedPreferences();
		if (prefs != null && value != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("measurement_preference",
					AppUtils.parseBoolean(value, true));
			editor.commit();
		}
	}

	private void saveBluetoothMac(Preference prefs, String value) {
		SharedPreferences pref = prefs.getSharedPreferences();
		if (pref != null && value != null) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("bluetooth_mac_preference", value);
			editor.commit();
		}
	}

	private void saveInstrumentColor(ListPreference list, String value) {
		SharedPreferences prefs = list.getSharedPreferences();
		if (prefs != null && value != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("instrument_color_preference", value);
			editor.commit();
		}
	}

	private void saveCsvDelimiter(ListPreference list, String value) {
		SharedPreferences prefs = list.getSharedPreferences();
		if (prefs != null && value != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("csv_delimiter_preference", value);
			editor.commit();
		}
	}

	private void saveBluetoothAddress(ListPreference list, String value) {
		// A null or "0" value is never stored, so any previously stored address is kept.
		if (value == null || value.equals("0")) {
			return;
		}

		SharedPreferences prefs = list.getSharedPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("bt_addr_preference", value);
			editor.commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(AppResources.XmlIds.preferences);

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_section_preference");
		PreferenceCategory connectionCategory = (PreferenceCategory) findPreference("general_section_connection");

		// Without a Bluetooth adapter, the two Bluetooth on/off check boxes are removed from the
		// general section.
		if (btAdapter == null) {
			CheckBoxPreference btOnPref = (CheckBoxPreference) findPreference("bt_on_preference");
			CheckBoxPreference btOffPref = (CheckBoxPreference) findPreference("bt_off_preference");
			generalCategory.removePreference(btOnPref);
			generalCategory.removePreference(btOffPref);
		}

		ListPreference measurementPref = (ListPreference) findPreference("measurement_preference_list");
		if (measurementPref != null) {
			measurementPref.setSummary(measurementPref.getEntry());
			// Copying the current values at creation fills the mirror keys even if the user never
			// changes these settings.
			saveMeasurementUnit(measurementPref, measurementPref.getValue());
			measurementPref.setOnPreferenceChangeListener(measurementListener);
		}

		ListPreference instrumentColorPref = (ListPreference) findPreference("instrument_color_preference_list");
		if (instrumentColorPref != null) {
			instrumentColorPref.setSummary(instrumentColorPref.getEntry());
			saveInstrumentColor(instrumentColorPref,
					instrumentColorPref.getValue());
			instrumentColorPref
					.setOnPreferenceChangeListener(instrumentColorListener);
		}

		ListPreference csvDelimiterPref = (ListPreference) findPreference("csv_delimiter_preference_list");
		if (csvDelimiterPref != null) {
			csvDelimiterPref.setSummary(csvDelimiterPref.getEntry());
			saveCsvDelimiter(csvDelimiterPref, csvDelimiterPref.getValue());
			csvDelimiterPref.setOnPreferenceChangeListener(csvDelimiterListener);
		}

		ListPreference languagePref = (ListPreference) findPreference("resource_language_preference_list");
		if (languagePref != null) {
			languagePref.setSummary(languagePref.getEntry());
			languagePref.setOnPreferenceChangeListener(restartListener);
		}

		// Values 10, 11 and 5 are the Bluetooth entries, and SplashActivity treats 5 to 11 as
		// Bluetooth. They are added only when an adapter exists, so index 0 is "Bluetooth 0" with
		// an adapter and "WiFi" without one.
		ArrayList<CharSequence> arrNames = new ArrayList<CharSequence>();
		ArrayList<CharSequence> arrValues = new ArrayList<CharSequence>();

		if (btAdapter != null) {
			arrNames.add("Bluetooth 0");
			arrValues.add("10");
			arrNames.add("Bluetooth 1");
			arrValues.add("11");
			arrNames.add("Bluetooth 2");
			arrValues.add("5");
		}

		arrNames.add("WiFi");
		arrValues.add("1");

		arrNames.add("USB Universal");
		arrValues.add("32");

		arrNames.add("USB FTDI");
		arrValues.add("30");

		arrNames.add("USB Prolific 38400");
		arrValues.add("20");

		arrNames.add("USB Prolific 115200");
		arrValues.add("21");

		arrNames.add("USB Prolific 9600");
		arrValues.add("22");

		ListPreference connectionPref = (ListPreference) findPreference("connection_preference_list");
		if (connectionPref != null) {
			connectionPref.setEntries(arrNames.toArray(new CharSequence[arrNames
					.size()]));
			connectionPref.setEntryValues(arrValues.toArray(new CharSequence[arrValues
					.size()]));
			// Without an adapter, a stored Bluetooth value such as "10" is no longer among the
			// entries, so the choice is reset to index 0, which is "WiFi". When an adapter exists,
			// the stored value is left as it is.
			if (btAdapter == null && connectionPref.findIndexOfValue(connectionPref.getValue()) < 0) {
				connectionPref.setValueIndex(0);
			}
			connectionPref.setSummary(connectionPref.getEntry());
			connectionPref.setOnPreferenceChangeListener(connectionListener);
		}

		// /////////////////
		// BT
		// ////////////////
		EditTextPreference macPref = (EditTextPreference) findPreference("bluetooth_mac_preference");
		if (macPref != null) {
			String mac = macPref.getText();
			if (mac.length() != 17) {
				mac = getResources().getString(
						AppResources.StringIds.bluetooth_mac_preference_summ);
			}
			macPref.setSummary(mac);
			macPref.setOnPreferenceChangeListener(macListener);
		}

		ListPreference bluetoothPref = (ListPreference) findPreference("bluetooth_preference_list");
		// The device list is filled only when an adapter exists. Without one, it is removed from
		// the connection section.
		if (btAdapter != null && bluetoothPref != null) {
			populateBluetoothDevices(bluetoothPref);
			bluetoothPref.setSummary(bluetoothPref.getEntry());
			bluetoothPref.setOnPreferenceChangeListener(bluetoothListener);
			bluetoothPreference = bluetoothPref;
		} else if (btAdapter == null) {
			connectionCategory.removePreference(bluetoothPref);
		}

		// /////////////////
		// WiFi
		// ////////////////
		EditTextPreference ipPref = (EditTextPreference) findPreference("wifi_ip_preference");
		if (ipPref != null) {
			ipPref.setSummary(ipPref.getText());
			ipPref.setOnPreferenceChangeListener(addressListener);
		}

		// /////////////////
		// Port
		// ////////////////
		EditTextPreference portPref = (EditTextPreference) findPreference("wifi_port_preference");
		if (portPref != null) {
			// The port is shown as typed, with no length check like the one used for the MAC.
			String port = portPref.getText();
			portPref.setSummary(port);
			portPref.setOnPreferenceChangeListener(addressListener);
		}

		// /////////////////
		// Autoconnect
		// ////////////////
		ListPreference autoConnectPref = (ListPreference) findPreference("autoconnect_preference_new");
		if (autoConnectPref != null) {
			autoConnectPref.setSummary(autoConnectPref.getEntry());
			autoConnectPref.setOnPreferenceChangeListener(autoConnectListener);
		}

		ListPreference mscanPref = (ListPreference) findPreference("mscan_support_preference_list");
		if (mscanPref != null) {
			mscanPref.setSummary(mscanPref.getEntry());
			mscanPref.setOnPreferenceChangeListener(autoConnectListener);
		}
	}

	@Override
	public void onResume() {
		// Sets the settings title each time the screen resumes, before the base class handles
		// onResume.
		getActivity().setTitle(AppResources.StringIds.section_name_settings);
		super.onResume();
	}
}
