/*
 * Hosts the main section list and, on wide layouts, the detail pane beside it, and drives the
 * adapter connection lifecycle. onCreate builds the model controller and helper objects, checks
 * resources, migrates the old autoconnect flag and may set pendingConnect. onResume then calls
 * checkDbUpdate, which shows the database reminder and runs connect only after it is answered, or
 * at once when no reminder is needed. connect reads the shared preferences, picks a Bluetooth, IP
 * or USB channel, and either shows a warning or hands everything to the model controller. The
 * menu, the back-press handling and autoConnectIfNeeded all react to the controller's mbConnecting
 * and mbConnected flags.
 */
package com.norledor.forscancore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;

import java.util.Set;

/**
 * An activity representing a list of items. This activity
 * has different presentations for one-pane and two-pane layouts. In
 * one-pane mode, the activity presents a list of items, which when touched,
 * lead to a {@link DetailActivity} representing
 * item details. In two-pane mode, the activity presents the list of items and
 * item details side-by-side.
 * <p/>
 * The list of items is a {@link MainListFragment}.
 * <p/>
 * This activity also implements the required
 * {@link MainListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class MainListActivity extends FSBaseActivity
        implements MainListFragment.Callbacks {

    protected Handler uiHandler;
    protected PMManager pmManager;
    /**
     * Created in initExtras and passed to btChannel in initBtHelper, so onCreate must run
     * initExtras first or that call would find this field null.
     */
    protected com.c.a.a.a.d btHelper;
    /**
     * Created in initExtras with this activity as argument and handed to a() again in onDestroy.
     */
    protected com.c.a.a.a.c_2 btChannel;
    /**
     * Time of the previous back press in milliseconds; onBackPressed exits only when two presses
     * fall within 2000 ms of each other.
     */
    long lastBackPressTime = 0;
    /**
     * The "press again" toast from the first back press, cancelled when a second press within the
     * window leads to exit.
     */
    Toast exitToast = null;
    /**
     * This flag if set then after the database update check a connect will be started
     */
    boolean pendingConnect = false;
    /**
     * This flag if set then autoconnect is already done
     */
    boolean autoConnectDone = false;

    /**
     * <p/>
     * Uses preferences to get interface options and channel preferences.
     * Starts connection if all parameters is ok or shows message if there are any mistakes.
     */
    private void connect() {
        BluetoothDevice device = null;
        String devName = null, devId = null, ip = null;
        BluetoothAdapter btAdapter;
        // Defaults kept when no preference applies; port stays 35000 if the stored port text
        // cannot be parsed.
        int port = 35000;
        int channel = 0;
        int IOControlPort = 255;
        PackageInfo pInfo = null;
        // Get APP info and print into log
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (Exception e) {
        }
        if (modelController != null) {
            if (pInfo != null) {
                String info = "v" + pInfo.versionName + " (" + pInfo.versionCode;
                info += "), Android SDK code: " + Build.VERSION.SDK_INT;
                info += ", device manufacturer: " + Build.MANUFACTURER;
                info += ", device name: " + Build.MODEL;
                modelController.writeLog("Main Activity", info);
            }
        }
        // From here on modelController is used without a null check, so connect relies on onCreate
        // having created it.
        SharedPreferences prefs = modelController.getSharedPreferences();
        boolean demoMode = prefs.getBoolean("demo_preference", false);
        boolean debugFlag = prefs.getBoolean("debug_preference", false);
        boolean measurementFlag = prefs.getBoolean("measurement_preference", true);
        ip = prefs.getString("wifi_ip_preference", "192.168.0.10");
        try {
            port = Integer.parseInt(prefs.getString("wifi_port_preference", "35000"));
        } catch (Exception e) {
        }
        String IOControlPortString = prefs.getString("mscan_support_preference_list", "255");
        IOControlPort = Integer.parseInt(IOControlPortString);
        String btFixedMac = prefs.getString("bt_addr_preference", null);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter on the device, the default connection value falls back from 10
        // to 1, the IP and port path.
        String chValue = prefs.getString("connection_preference_list", btAdapter != null ? "10" : "1");
        channel = Integer.parseInt(chValue);
        // For channels 5 to 11 outside demo mode, if bt_on_preference is set, the loop polls every
        // 100 ms for up to about 2000 ms until the adapter reports enabled. The wait blocks the
        // calling thread, which is the main thread when connect is posted from the menu.
        if (!demoMode && channel >= 5 && channel <= 11) {
            boolean btOnPref = prefs.getBoolean("bt_on_preference", false);
            if (btOnPref) {
                long t, tt;
                t = tt = System.currentTimeMillis();
                while ((btAdapter == null || !btAdapter.isEnabled()) && ((tt - t) < 2000)) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    tt = System.currentTimeMillis();
                }
            }
        }
        // Device choice has three layers: a stored 17-character MAC; then, if none was set, the
        // first paired device whose name contains "OBD", or else the first paired device; then a
        // paired device matching bt_addr_preference, which overrides the earlier picks.
        if (btAdapter != null) {
            Set<BluetoothDevice> pairedSet = btAdapter.getBondedDevices();
            String selectedMac = prefs.getString("bluetooth_mac_preference", null);
            // 17 is the length of a colon-separated MAC such as 00:11:22:33:44:55; the display
            // name repeats the address because no name lookup is done here.
            if (selectedMac != null && selectedMac.length() == 17) {
                devName = selectedMac + "  (" + selectedMac + ")";
                device = btAdapter.getRemoteDevice(selectedMac);
                devId = selectedMac;
            }
            // The autoconnect and fixed-MAC passes need at least one bonded device; with none,
            // only the stored MAC can supply device.
            if (!pairedSet.isEmpty()) {
                if (device == null) {
                    // autoconnect
                    for (BluetoothDevice dev : pairedSet) {
                        String name, mac;
                        name = dev.getName();
                        mac = dev.getAddress();
                        if (name != null && name.contains("OBD")) {
                            devName = name == null ? mac : name;
                            device = dev;
                            devId = mac;
                            break;
                        }
                    }
                    if (device == null) {
                        for (BluetoothDevice dev : pairedSet) {
                            device = dev;
                            devName = dev.getName();
                            devId = dev.getAddress();
                            if (devName == null)
                                devName = devId;
                            break;
                        }
                    }
                }
                // A match here replaces whatever was picked above; if no bonded address matches,
                // the earlier choice stays.
                if (btFixedMac != null) {
                    for (BluetoothDevice dev1 : pairedSet) {
                        String name, mac;
                        name = dev1.getName();
                        mac = dev1.getAddress();
                        if (mac.equalsIgnoreCase(btFixedMac)) {
                            devName = name;
                            if (devName == null)
                                devName = mac;
                            device = dev1;
                            devId = mac;
                            break;
                        }
                    }
                }
            }
        }
        // Each branch sets problemFlag; the branches that set up a channel in the controller then
        // rewrite channel to 6 before it is passed to modelController.connect.
        boolean problemFlag;
        if (channel == 1) {
            // The IP path needs a non-empty address and a port from 1 to 65534.
            problemFlag = ip == null || ip.isEmpty() || port <= 0 || port >= 65535;
        } else if (channel == 10 || channel == 11) {
            if (btAdapter == null || device == null || devName == null || devName.isEmpty() || devId == null || devId.isEmpty()) {
                problemFlag = true;
            } else {
                btAdapter.cancelDiscovery();
                // setupBTChannel receives the original value 10 or 11; only afterwards is channel
                // rewritten to 6.
                modelController.setupBTChannel(device, channel);
                problemFlag = false;
                channel = 6;
            }
        } else if (channel >= 20 && channel < 30) {
            // Example: a stored value of 23 gives channel 3, which is passed to setupUSBPLChannel;
            // any return other than 1 counts as a problem, and the name and id become fixed
            // labels.
            channel -= 20;
            problemFlag = modelController.setupUSBPLChannel(channel) != 1;
            devName = "USB Prolific";
            devId = "USB Prolific";
            channel = 6;
        } else if (channel == 30) {
            problemFlag = modelController.setupUSBFTDIChannel() != 1;
            devName = "USB FTDI";
            devId = "USB FTDI";
            channel = 6;
        } else if (channel == 31) {
            problemFlag = modelController.setupUSBCH34xChannel() != 1;
            devName = "USB CH34x";
            devId = "USB CH34x";
            channel = 6;
        } else if (channel == 32) {
            problemFlag = modelController.setupUSBFelhrChannel() != 1;
            devName = "USB Felhr";
            devId = "USB Felhr";
            channel = 6;
        } else if (channel == 5) {
            // Channel 5 only checks that a name and id were found; unlike 10 and 11 it does not
            // require device, sets up no channel and keeps channel at 5.
            problemFlag = btAdapter == null || devName == null || devName.isEmpty() || devId == null || devId.isEmpty();
        } else {
            // Any other value, including 0 or an unlisted entry, is treated as a problem.
            problemFlag = true;
        }
        // Demo mode ignores problemFlag and always connects; otherwise a problem only shows the
        // adapter warning and nothing is started.
        if (problemFlag && !demoMode) {
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(AppResources.StringIds.message_adapter_warning);
            event.mType = FSGUIEvent.F_TYPE_LABEL;
            event.mButtons = FSGUIEvent.F_BUTTON_OK;
            ActionDialogFragment.newInstance(event, null, null).show(getFragmentManager(), "action");
        } else {
            setProgressBarIndeterminateVisibility(true);
            // Setting mbConnecting before invalidateOptionsMenu makes onCreateOptionsMenu hide the
            // connect item and show disconnect.
            modelController.mbConnecting = true;
            modelController.miProgress = 1;
            prepareProgress();
            modelController.connect(demoMode, debugFlag, measurementFlag, channel, devName, devId, ip, port, IOControlPort);
            invalidateOptionsMenu();
        }
    }

    /**
     * Stop the PM core if it runs and disconnect
     */
    private void disconnect() {
        if (modelController != null) {
           // The PM core is stopped before the disconnect whenever mbPM is set; with no controller
           // the method does nothing.
           if (modelController.mbPM) {
               modelController.stopPMCore();
           }
            modelController.disconnect();
        }
    }

    private void initBtHelper() {
        // Needs both objects from initExtras; onCreate calls initExtras just before this.
        btChannel.a(btHelper);
    }


    /**
     * Callback method from {@link MainListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onSectionSelected(long id) {
        // In two-pane mode, show the detail view in this activity;
        // otherwise start the detail activity.
        if (twoPane || (modelController.mCurrentSection < 0)) {
            // In single-pane mode a selection is acted on only while mCurrentSection is negative,
            // which onResume sets; after one selection further taps are ignored until the list
            // resumes.
            modelController.mCurrentSection = id;
            if (twoPane) {
                showSection(id, true);
            } else {
                Intent detailIntent = new Intent(this, DetailActivity.class);
                // DetailActivity receives the chosen id under the "item_id" extra.
                detailIntent.putExtra("item_id", id);
                startActivity(detailIntent);
            }
        }
    }

    @Override
    public void autoConnectIfNeeded() {
        super.autoConnectIfNeeded();
        if (modelController != null && modelController.mbConnected) {
            SharedPreferences prefs = modelController.getSharedPreferences();
            int n = Integer.parseInt(prefs.getString("autoconnect_preference_new", "0"));
            // Acts only for autoconnect mode 2 and only once per activity instance: it flags
            // instrumentation start and posts selection of section 4 to the main looper, so the
            // section opens after the current call returns.
            if (n == 2 && (!autoConnectDone)) {
                modelController.m_bStartInstrumentation = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                       onSectionSelected(4);
                    }
                });
                // Set right after posting, so a later call in this instance does not post again.
                autoConnectDone = true;
            }
        }
    }

    protected void initModel() {
        // An existing factory is kept; a new one is made only when none is set.
        if (fragmentFactory == null) {
            fragmentFactory = new FragmentFactory();
        }
    }

    /**
     * Hook for subclasses; here it creates the licence checker and its callback
     */
    protected void initExtras() {
        btHelper = new com.c.a.a.a.d();
        btChannel = new com.c.a.a.a.c_2(this);
    }

    protected FSModelController createModelController() {
        return new FSModelController();
    }

    /**
     * Show reminder about update DB
     */
    protected void checkDbUpdate() {
        // When the cache needs clearing, the pending connect waits for the dialog: answer 1 clears
        // the cache, answer 2 removes the check, and any answer then runs a pending connect once.
        if (modelController != null && modelController.isClearCacheRequired()) {
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(AppResources.StringIds.message_db_updated);
            event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED;
            event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO | FSGUIEvent.F_BUTTON_FORGET;
            ActionDialogFragment.newInstance(event, "DB_UPDATE_WARNING_CALLBACK", new ActionDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int index, int extra, String text) {
                    if (result == 1) {
                        if (modelController != null)
                            modelController.clearCache();
                    } else if (result == 2) {
                        if (modelController != null)
                            modelController.removeClearCacheCheck();
                    }
                    if (pendingConnect) {
                        connect();
                        // Clearing the flag after connect keeps a later resume from connecting a
                        // second time.
                        pendingConnect = false;
                    }
                }
            }).show(getFragmentManager(), "action");
        } else {
            // With no reminder needed, a pending connect starts at once.
            if (pendingConnect) {
                connect();
                pendingConnect = false;
            }
        }
    }

    protected void showAppInfo() {
        FSGUIEvent event = new FSGUIEvent();
        event.mType = FSGUIEvent.F_TYPE_TEXT;
        event.mLabel = getResources().getString(AppResources.StringIds.action_info);
        event.mText = "%%m(" + getResources().getString(AppResources.StringIds.app_name) + ")() ";// app_name
        event.mText += getResources().getString(AppResources.StringIds.app_name_for) + " v";
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // If the lookup throws, the version is left out and the line ends with "v".
            event.mText += pInfo.versionName;
        } catch (Exception e) {
        }
        if (modelController != null) {
            event.mText += "\n" + getResources().getString(AppResources.StringIds.message_app_kernel) + modelController.getKernelVersion();// kernel
            // A core version of 1 adds the trial line to the text.
            if (modelController.getVersionCore() == 1)
                event.mText += "\n%%m(" + getResources().getString(AppResources.StringIds.message_app_trial) + ")() ";// trial version
            // Appends a text loaded from the core by its resource number.
            event.mText += "\n" + modelController.loadResourceFromCore(152);
        }
        event.mButtons = FSGUIEvent.F_BUTTON_OK;
        ActionDialogFragment.newInstance(event, null, null).show(getFragmentManager(), "action");
    }

    protected String getDemoWarningMessage() {
        return getResources().getString(AppResources.StringIds.message_demo_warning);
    }

    @Override
    public void onBackPressed() {
        // With a fragment active, back goes to the normal handling and returns before the exit
        // timer is touched.
        if (activeFragment != null) {
            super.onBackPressed();
            return;
        }
        // Example: presses at t and t+1500 ms exit; presses at t and t+2500 ms only show the toast
        // again and restart the window.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            disconnect();
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                SharedPreferences prefs = modelController.getSharedPreferences();
                int connTypeId = Integer.parseInt(prefs.getString("connection_preference_list", "10"));
                boolean demoMode = prefs.getBoolean("demo_preference", false);
                // Bluetooth is turned off on exit only outside demo mode, for connection values 5
                // and up (which include the USB values), while the adapter is on and
                // bt_off_preference is set; the 200 ms pause comes after the disconnect.
                if (!demoMode && connTypeId >= 5 && btAdapter.isEnabled()) {
                    boolean btOffOnExit = prefs.getBoolean("bt_off_preference", false);
                    if (btOffOnExit) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                        btAdapter.disable();
                    }
                }
            }
            if (exitToast != null)
                exitToast.cancel();
            // Resetting the section lets the next single-pane onSectionSelected act again.
            modelController.mCurrentSection = -1;
            super.onBackPressed();
            exitToast = null;
        } else {
            exitToast = Toast.makeText(getBaseContext(), getResources().getString(AppResources.StringIds.message_press_again_to_exit), Toast.LENGTH_SHORT);
            exitToast.show();
        }
        // Updated on both paths, so each press starts a new 2000 ms window.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();
        // initExtras must come before initBtHelper, which uses the objects it creates.
        initModel();
        initExtras();
        initBtHelper();
        setContentView(AppResources.LayoutIds.activity_main_list);
        listView = null;
        // Two-pane mode is chosen only by the layout, from whether it contains the detail
        // container.
        if (findViewById(AppResources.ViewIds.main_detail_container) != null) {
            // The detail container view is present only in two-pane
            // layouts. If this view is present, then the
            // activity should be in two-pane mode.
            twoPane = true;
            listView = findViewById(AppResources.ViewIds.main_list);
            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((MainListFragment) getFragmentManager()
                    .findFragmentById(AppResources.ViewIds.main_list)).setActivatedMode(true);
        }
        int res = 0;
        // A new controller loads resources; an existing one only checks them against the app's
        // files directory. Any result other than 1 is reported by showResourceError.
        if (modelController == null) {
            modelController = createModelController();
            res = initResources();
        } else {
            String path = getFilesDir().getAbsolutePath();
            Context context = getApplicationContext();
            res = modelController.checkResources(path, context);
        }
        if (res != 1)
            showResourceError(res);
        if (modelController != null) {
            // Check old autoconnect
            SharedPreferences prefs = modelController.getSharedPreferences();
            boolean autoconnect = prefs.getBoolean("autoconnect_preference", false);
            int n = Integer.parseInt(prefs.getString("autoconnect_preference_new", "0"));
            // Migrates the old boolean autoconnect flag: if it is set and the new setting is 0,
            // the new one becomes 1; the old key is removed either way, so this happens once.
            if (autoconnect) {
                // reset old preference
                SharedPreferences.Editor editor = prefs.edit();
                if (n == 0) {
                    // Set to new preference
                    editor.putString("autoconnect_preference_new", "1");
                    n = 1;
                }
                editor.remove("autoconnect_preference");
                editor.commit();
            }
            // show warning about db update and connect if needed
            if (n > 0 && !modelController.mbConnected) {
                pendingConnect = true;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AppResources.MenuIds.main_menu, menu);
        MenuItem connMi;
        // Exactly one of the two items is hidden: connect while connecting or connected,
        // disconnect otherwise.
        if (modelController.mbConnecting || modelController.mbConnected) {
            connMi = menu.findItem(AppResources.ViewIds.action_connect);
        } else {
            connMi = menu.findItem(AppResources.ViewIds.action_disconnect);
        }
        connMi.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counterpart of the setup done in initExtras and initBtHelper, run after the base class's
        // teardown.
        btChannel.a();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == AppResources.ViewIds.action_connect) {
            final SharedPreferences prefs = modelController.getSharedPreferences();
            boolean demoFlag = prefs.getBoolean("demo_preference", false);
            // In demo mode the user is asked first; answer 1 turns demo mode off before
            // connecting, and any answer still connects.
            if (demoFlag) {
                FSGUIEvent event = new FSGUIEvent();
                event.mLabel = getDemoWarningMessage();
                event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED;
                event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
                ActionDialogFragment.newInstance(event, "DEMO_WARNING_CALLBACK", new ActionDialogFragment.ResultCallback() {
                    @Override
                    public void onResult(int result, int index, int extra, String text) {
                        if (result == 1) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("demo_preference", false);
                            editor.commit();
                        }
                        // connect is posted to the main looper rather than called inline, so it
                        // runs after this callback returns.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        });
                    }
                }).show(getFragmentManager(), "action");
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                });
            }
            return true;
        } else if (id == AppResources.ViewIds.action_disconnect) {
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(AppResources.StringIds.message_disconnect_warning);
            event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED;
            event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
            // Disconnects only on answer 1, then rebuilds the menu so the connect item shows
            // again.
            ActionDialogFragment.newInstance(event, "DISCONNECT_WARNING_CALLBACK", new ActionDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int index, int extra, String text) {
                    if (result == 1) {
                        disconnect();
                        invalidateOptionsMenu();
                    }
                }
            }).show(getFragmentManager(), "action");
            return true;
        } else if (id == AppResources.ViewIds.action_info) {
            showAppInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Two-pane mode shows section 0 when none is chosen; single-pane mode clears the choice so
        // the next list tap opens DetailActivity.
        if (twoPane) {
            if (modelController.mCurrentSection < 0) {
                modelController.mCurrentSection = 0;
                showSection(modelController.mCurrentSection, true);
            }
        } else {
            modelController.mCurrentSection = -1;
        }
        // Runs on every resume, so a pendingConnect set in onCreate is handled on the first one.
        checkDbUpdate();
    }

}
