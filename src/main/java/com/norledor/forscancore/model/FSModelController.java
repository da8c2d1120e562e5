/*
 * The model behind every screen: connection, modules, DTCs, live data, tests and service, and the
 * log. The diagnostic core is a native library reached through the *Core methods; it calls back
 * through eventFromCore and addDTCFromCore from its own thread, and those calls are handed to the
 * UI thread here.
 */
package com.norledor.forscancore.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norledor.forscancore.AppResources;
import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.FSBaseActivity;
import com.norledor.forscancore.LogFragment;
import com.norledor.forscancore.channels.BaseChannel;
import com.norledor.forscancore.channels.BluetoothChannel;
import com.norledor.forscancore.channels.FelhrChannel;
import com.norledor.forscancore.channels.FtdiChannel;
import com.norledor.forscancore.channels.ProlificChannel;
import com.norledor.forscancore.channels.UsbChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * One instance is shared by every screen through FSBaseActivity; it builds the PID, tests and
 * service sub-models and passes itself to each.
 */
public class FSModelController {
    static {
        // Runs once when the class initializes; every native *Core method needs this library
        // loaded.
        System.loadLibrary("fscore");
    }

    /**
     * Event codes that the core passes to eventFromCore and that onCoreEvent switches on.
     */
    public static final int EVENT_LOG = 0;
    public static final int EVENT_PROGRESS = 1;
    public static final int EVENT_CONNECTION = 2;
    public static final int EVENT_DTC_DONE = 3;
    public static final int EVENT_PM_LINE = 4;
    public static final int EVENT_PM_STATE = 5;
    public static final int EVENT_AT_PACKET = 6;
    public static final int EVENT_AT_RECORD = 7;
    public static final int EVENT_AT_STOPPED = 8;

    public static class ModuleDescriptor {
        public int id;
        public String name;

        public ModuleDescriptor(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Implemented by FSBaseActivity; attachActivity points it at the resumed activity.
     */
    public interface EventCallbacks {
        void onFragmentUpdate(String fragmentName);
        void onBusyChanged(boolean busy);
    }

    /**
     * Implemented by the sections that show model data; the model calls the one in front.
     */
    public interface ModelListener {
        default void refresh() {
        }

        default void refreshList() {
        }

        default void onModelReady() {
        }
    }

    /**
     * State flags read by the screens and updated by onCoreEvent on the UI thread; readDTC and
     * resetDTC set mbBusy until the matching core event clears it.
     */
    public boolean mbConnected = false;
    public boolean mbConnecting = false;
    public int miProgress = 0;
    public boolean mbBusy = false;
    public boolean mbPM = false;
    public boolean mbLoad = false;
    public long mCurrentSection = -1;
    public boolean m_bStartInstrumentation = false;
    /**
     * Holds one inner list per module, in the order modules first reported a DTC; each inner list
     * has at least one item, because removeDTCs and addDTCFromCore read element 0.
     */
    public ArrayList<ArrayList<DtcItem>> mDTCList = new ArrayList<ArrayList<DtcItem>>();
    /**
     * A LinkedHashMap keeps the modules in insertion order.
     */
    public Map<String, ModuleDescriptor> mModulesByName = new LinkedHashMap<String, ModuleDescriptor>();
    public ModuleDescriptor mModuleAll = null;
    public ModuleDescriptor mModulePCM = null;
    public EventCallbacks mEventCallbacks = null;
    /**
     * Appended to only on the UI thread through addLog; LogFragment shows this same list.
     */
    public ArrayList<LogEntry> mLog = new ArrayList<LogEntry>();
    /** The channel that a setup*Channel call made, handed to the core by connect */
    public BaseChannel mChannel = null;
    /** The copied data: files/data, and the strings file of the chosen language */
    public String mDataDir = null;
    public String mResourceFile = null;

    private Context context = null;
    private FSBaseActivity currentActivity = null;
    /**
     * Bound to the main looper, so every posted Runnable runs on the UI thread whatever thread
     * posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PidsModel pidsModel;
    private final TestsModelController testsModel;
    private final ServiceModelController serviceModel;

    public FSModelController() {
        // This escapes the constructor, so while PidsModel is built testsModel and serviceModel
        // are still null, and while TestsModelController is built serviceModel is still null.
        pidsModel = new PidsModel(this);
        testsModel = new TestsModelController(this);
        serviceModel = new ServiceModelController(this);
    }

    public PidsModel getPIDSModel() {
        return pidsModel;
    }

    public ATModelController getTestsModel() {
        return testsModel;
    }

    public ATModelController getServiceModel() {
        return serviceModel;
    }

    public EventCallbacks getEventCallbacks() {
        return mEventCallbacks;
    }

    public FSBaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void attachActivity(FSBaseActivity activity) {
        // The activity becomes the event target and replaces any previous one without detaching
        // it.
        currentActivity = activity;
        mEventCallbacks = activity;
    }

    public void detachActivity(FSBaseActivity activity) {
        // Identity check: an activity that pauses after another has replaced it does not clear the
        // newer one.
        if (currentActivity == activity) {
            currentActivity = null;
            mEventCallbacks = null;
        }
    }

    public SharedPreferences getSharedPreferences() {
        // Uses the context stored by checkResources, which is null until that method runs.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The language of the strings: the one of the settings, else the app's own.
     */
    public static String resourceLanguage(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("resource_language_preference_list", "default");
        // An empty value or "default" in any letter case falls back to the app's own language
        // string; a value such as "fr" is used as given.
        return lang.isEmpty() || lang.equalsIgnoreCase("default") ? context.getString(AppResources.StringIds.app_lang) : lang;
    }

    /**
     * Finds the data the splash copied, in the language of the settings; 1 when it is there.
     */
    public int checkResources(String path, Context appContext) {
        context = appContext;
        mDataDir = path + "/data";
        // A path /x/files and language en give /x/files/data/resources-en.bin; only the file's
        // readability is checked.
        mResourceFile = mDataDir + "/resources-" + resourceLanguage(appContext) + ".bin";
        return new File(mResourceFile).canRead() ? 1 : -2;
    }

    public String getKernelVersion() {
        return "1.0." + getVersionCore();
    }

    private long readDbId() {
        // A missing file, unreadable content or a first token that is not a number all give 0.
        try (Scanner s = new Scanner(new File(mDataDir, "dbid.txt"))) {
            return s.hasNextLong() ? s.nextLong() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True when the copied data has another dbid than the one the cache was last cleared for; the
     * first start only takes note of it.
     */
    public boolean isClearCacheRequired() {
        // The comparison uses the value read here, so recording the current dbid in the branch
        // below cannot change this call's result.
        long cleared = getSharedPreferences().getLong("cleared_dbid", 0);
        if (cleared == 0)
            removeClearCacheCheck();
        return cleared != 0 && cleared != readDbId();
    }

    public void clearCache() {
        // Only the temp subfolder of the cache directory is emptied, and then the current dbid is
        // recorded as cleared.
        AppUtils.clearDirectory(context.getCacheDir() + "/temp");
        removeClearCacheCheck();
    }

    public void removeClearCacheCheck() {
        // commit writes synchronously, so a following isClearCacheRequired sees the new value.
        getSharedPreferences().edit().putLong("cleared_dbid", readDbId()).commit();
    }

    public void writeLog(final String tag, final String message) {
        // Messages from the app get severity 1; core messages pass their own severity in arg.
        addLog(1, tag + ": " + message);
    }

    private void addLog(final int severity, final String message) {
        // Posted so the list only changes on the UI thread, where LogFragment's adapter reads it;
        // the caller may be on any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogEntry entry = new LogEntry();
                entry.severity = severity;
                entry.message = message;
                mLog.add(entry);
                ModelListener listener = currentActivity != null ? currentActivity.getModelListener() : null;
                // Only a LogFragment in front is refreshed; other sections are not redrawn for a
                // new log line.
                if (listener instanceof LogFragment)
                    listener.refresh();
            }
        });
    }

    private int setupChannel(BaseChannel channel, int result) {
        // mChannel is replaced on every setup call and becomes null whenever the result is not 1,
        // so a failed setup drops a channel stored earlier.
        mChannel = result == 1 ? channel : null;
        return result;
    }

    public int setupBTChannel(BluetoothDevice device, int type) {
        // This method always passes 1, so the Bluetooth channel is always stored.
        return setupChannel(new BluetoothChannel(device, type), 1);
    }

    public int setupUSBFTDIChannel() {
        // Each USB setup runs the channel's own start call and keeps the channel only when that
        // call returns 1; checkResources must have set the context first.
        FtdiChannel channel = new FtdiChannel();
        return setupChannel(channel, channel.init(context));
    }

    public int setupUSBCH34xChannel() {
        UsbChannel channel = new UsbChannel();
        return setupChannel(channel, channel.connect(context));
    }

    public int setupUSBPLChannel(int baudIndex) {
        ProlificChannel channel = new ProlificChannel(baudIndex);
        return setupChannel(channel, channel.connect(context));
    }

    public int setupUSBFelhrChannel() {
        FelhrChannel channel = new FelhrChannel();
        return setupChannel(channel, channel.connect(context));
    }

    public void connect(boolean demo, boolean debug, boolean metric, int channel, String devName, String devId,
                        String ip, int port, int ioControl) {
        writeLog("Model", "Connecting to " + (demo ? "demo" : devName != null ? devName : ip + ":" + port));
        // mChannel is passed as it is, so for a demo or network connection it is whatever the last
        // setup call left, possibly null.
        connectCore(demo, debug, metric, channel, devName, devId, ip, port, ioControl, mChannel);
    }

    public void disconnect() {
        disconnectCore();
    }

    private void removeDTCs(String moduleId) {
        // Walks backwards so that removals do not shift indices still to be visited; null removes
        // every group, and groups match on the module id of their first item.
        for (int i = mDTCList.size() - 1; i >= 0; i--) {
            if (moduleId == null || moduleId.equals(mDTCList.get(i).get(0).moduleId))
                mDTCList.remove(i);
        }
    }

    /**
     * Reads the DTCs of one module, or of all for null; the list fills when the core answers.
     */
    public void readDTC(String moduleId) {
        // Old groups are removed first, so the list holds only answers from this read; mbBusy
        // stays true until EVENT_DTC_DONE.
        removeDTCs(moduleId);
        mbBusy = true;
        readDTCCore(moduleId, false);
    }

    /**
     * Clears the DTCs of one module, or of all for null, and reads them again.
     */
    public void resetDTC(String moduleId) {
        removeDTCs(moduleId);
        mbBusy = true;
        readDTCCore(moduleId, true);
    }

    /**
     * A DTC of a module from the core; it joins the module's group, which is made when missing.
     */
    public void addDTCFromCore(String moduleId, String moduleName, String code, String text, String status) {
        // The item is built on the core's thread and only the list change is posted, because the
        // UI reads mDTCList.
        final DtcItem item = new DtcItem();
        item.moduleId = moduleId;
        item.moduleName = moduleName;
        item.dtcCode = code;
        item.dtcText = text;
        item.dtcStatus = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ArrayList<DtcItem> group : mDTCList) {
                    // Matched on the first item's module id; a module id seen for the first time
                    // gets a new group at the end.
                    if (group.get(0).moduleId.equals(item.moduleId)) {
                        group.add(item);
                        return;
                    }
                }
                ArrayList<DtcItem> group = new ArrayList<DtcItem>();
                group.add(item);
                mDTCList.add(group);
            }
        });
    }

    /**
     * Drops the tags that start with begin: "%%h(text)(id)" with ("%%h(", ")(", ")") gives "text".
     */
    public String cutTemplates(String text, String begin, String middle, String end) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        int start;
        // Each complete tag keeps only its first part: "a%%h(x)(7)b" copies "a", then "x", skips
        // past the final ")" and appends "b", giving "axb".
        while ((start = text.indexOf(begin, from)) >= 0) {
            int mid = text.indexOf(middle, start + begin.length());
            int stop = mid < 0 ? -1 : text.indexOf(end, mid + middle.length());
            // A tag without its middle or its end stops the scan, and everything from that tag's
            // begin onwards is copied unchanged.
            if (stop < 0)
                break;
            out.append(text, from, start).append(text, start + begin.length(), mid);
            from = stop + end.length();
        }
        return out.append(text.substring(from)).toString();
    }

    public String getPidHelp(long nativeId) {
        return getPidHelpCore(nativeId);
    }

    public long getBufferSize() {
        return getBufferSizeCore();
    }

    /**
     * The core's events, from its own thread; each one is handled on the UI thread.
     */
    public void eventFromCore(final int event, final int session, final int arg, final long value, final String text) {
        // Events are handled one at a time on the UI thread, in the order the core posts them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCoreEvent(event, session, arg, value, text);
            }
        });
    }

    void onCoreEvent(int event, int session, int arg, long value, String text) {
        // Any session other than the tests session resolves to the service model; only the AT
        // events use this value.
        ATModelController at = session == testsModel.getSessionTest() ? testsModel : serviceModel;
        // Read once before the switch; null when no activity is resumed or its section does not
        // listen to the model.
        ModelListener listener = currentActivity != null ? currentActivity.getModelListener() : null;
        switch (event) {
            case EVENT_LOG:
                // addLog posts again, so the entry is added on a later turn of the message loop.
                addLog(arg, text);
                break;
            case EVENT_PROGRESS:
                miProgress = arg;
                if (currentActivity != null)
                    currentActivity.showProgress(arg);
                break;
            case EVENT_CONNECTION:
                mbConnecting = false;
                // Any arg other than 1 counts as a disconnect, which also clears the monitoring
                // and busy flags.
                mbConnected = arg == 1;
                if (!mbConnected) {
                    mbPM = false;
                    mbBusy = false;
                }
                if (currentActivity != null) {
                    // Passing 100 ends the progress display whether or not the connection
                    // succeeded.
                    currentActivity.showProgress(100);
                    currentActivity.invalidateOptionsMenu();
                    if (mbConnected)
                        currentActivity.autoConnectIfNeeded();
                }
                if (listener != null)
                    listener.refresh();
                break;
            case EVENT_DTC_DONE:
                mbBusy = false;
                if (listener != null)
                    listener.refreshList();
                break;
            case EVENT_PM_LINE:
                // The newest line index is stored before the model applies it, so graph tiles that
                // read lastLineTime see the new line.
                pidsModel.buffer.lastLineTime = value;
                pidsModel.applyBufferAt(value);
                break;
            case EVENT_PM_STATE:
                mbPM = arg == 1;
                // When monitoring stops, busy is cleared and the buffer stopped; the busy callback
                // receives the monitoring state, not mbBusy.
                if (!mbPM) {
                    mbBusy = false;
                    pidsModel.stopBuffer();
                }
                if (mEventCallbacks != null)
                    mEventCallbacks.onBusyChanged(mbPM);
                break;
            case EVENT_AT_PACKET:
                at.routeToComponentFromCore(arg, value);
                break;
            case EVENT_AT_RECORD:
                if (text == null) {
                    // A null text means the record list is cleared.
                    at.clear();
                } else {
                    // The text holds three tab-separated fields, and the limit of 3 keeps any
                    // further tabs in the third; text with fewer than two tabs throws
                    // ArrayIndexOutOfBoundsException.
                    String[] parts = text.split("\t", 3);
                    at.addATRecordFromCore(parts[0], parts[1], parts[2], value, value, arg == 1);
                }
                break;
            case EVENT_AT_STOPPED:
                at.onATStopped();
                // Busy is cleared after the model's stop handling and before the toolbar update,
                // so the toolbar sees the idle state.
                mbBusy = false;
                at.updateToolbarState();
                break;
        }
    }

    // Connection, vehicle and strings
    public native void connectCore(boolean demo, boolean debug, boolean metric, int channel, String devName, String devId,
                                   String ip, int port, int ioControl, BaseChannel javaChannel);
    public native void disconnectCore();
    public native String getVehicleInfoCore();
    public native int getVersionCore();
    public native String loadResourceFromCore(int id);
    public native void readDTCCore(String moduleId, boolean reset);

    // PIDs, profiles and units
    public native int loadAllPIDsCore(int moduleId);
    public native int getProfilePIDsInModuleCore(int moduleId);
    public native int loadPIDProfileToModuleCore(int moduleId);
    public native int updatePIDProfileCore(int moduleId, long[] pids);
    public native int savePIDProfileCore(String path, int moduleId, long[] pids);
    public native int loadPIDProfileCore(int moduleId, String path);
    public native float calcPidFloatCore(long pid, int value);
    public native String calcPidStringCore(long pid, int value);
    public native String calcPidWithUnitCore(long pid, int value);
    public native int[] reversePidCore(long pid, float value);
    public native float getPidMinCore(long pid);
    public native float getPidMaxCore(long pid);
    public native int[] getPidUserMinCore(long pid);
    public native int[] getPidUserMaxCore(long pid);
    public native void setPidUserMinCore(long pid, int value, boolean isSet);
    public native void setPidUserMaxCore(long pid, int value, boolean isSet);
    public native int getPidUserPrecisionCore(long pid);
    public native void setPidUserPrecisionCore(long pid, int precision);
    public native String getPidUnitNameCore(long pid);
    public native String getPidHelpCore(long pid);
    public native OBDPidType[] loadPidTypesCore(long pid);
    public native int getCurrentPidTypeIdCore(long pid);
    public native void setCurrentPidTypeIdCore(long pid, int typeId, boolean metric);
    public native void setConverterChainCore(long pid, int typeId);

    // Monitoring and the sample buffer
    public native void startPMBufferCore(int moduleId);
    public native void startPMCore(int moduleId);
    public native void stopPMCore();
    public native void stopPMBufferCore();
    public native int loadDefaultBufferCore(int moduleId);
    public native int loadBufferCore(String path);
    public native int copyDefaultFSLCore(String path);
    public native int saveCSVCore(String path, int moduleId, boolean loaded, char delimiter);
    public native long getBufferSizeCore();
    public native int getPIDSNumCore();
    public native int getItemCore(long line, int pidIndex);
    public native String getBufferTimeForLineCore(long line);
    public native int[] getBufferMinMaxCore(int pidIndex);
    public native void setBufferMinMaxCore(int pidIndex, int min, int max);

    // Tests and service procedures
    public native void startATCore(long command, long packetId, int session);
    public native void stopATCore(int session);
}
