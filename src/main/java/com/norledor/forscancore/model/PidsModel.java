/*
 * Keeps the PID lists of the selected module and stands between the list screens and the core
 * reached through FSModelController. The load methods clear a list and then ask the core to load
 * it; addPid, which is public, is the only code here that appends to availablePids or profilePids.
 * selectModule chains the steps: load all PIDs, sort them, load the module's profile into the
 * core, read the profile PIDs, then load the default buffer and push its last line to the listener
 * through applyBufferAt. Per-PID limits and precision are read from the core first and from
 * SharedPreferences second; display type lives only in the preferences, keyed by the PID id.
 */
package com.norledor.forscancore.model;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.norledor.forscancore.PidsBaseFragment;
import com.norledor.forscancore.model.FSModelController.EventCallbacks;
import com.norledor.forscancore.model.FSModelController.ModuleDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class PidsModel {
    /**
     * Receives pushed values; index is the position in profilePids, and applyBufferAt passes each
     * item's validity in isValid.
     */
    public interface PidListener {
        public void onPidValue(int index, int value, long timestamp, boolean isValid, boolean batchMode);
        public void onFinished();
        public void onMessage(String message);
    }
    private PidListener listener = null;
    private FSModelController controller = null;

    /**
     * Stays null until selectModule finds a descriptor and loads its PIDs; clearModule resets it,
     * and exportCsv and startMonitoring return -1 while it is null.
     */
    public ModuleDescriptor currentModule = null;

    public ArrayList <PidDetails> availablePids = new ArrayList<PidDetails>();
    public ArrayList <PidDetails> profilePids = new ArrayList<PidDetails>();
    /**
     * Holds PID uids: refreshActiveIds fills it from profilePids, and rebuildProfilePids reads it
     * and removes entries from it.
     */
    public HashSet <Long> activeIds = new HashSet<Long>();
    public PidDetails selectedPid = null;
    public BufferModel buffer = new BufferModel();

    /**
     * A null lastValue means no valid reading, and nativeId is the handle passed to every core
     * call for this PID; minSeen and maxSeen start at the opposite int extremes.
     */
    public class PidDetails {
        public Integer lastValue = null;
        public long timestamp = 0;

        public int id;
        public long uid;
        public String name;
        public String moduleName;
        public String descr;
        long nativeId;
        public int minSeen = Integer.MAX_VALUE;
        public int maxSeen = Integer.MIN_VALUE;
        public String displayName(boolean qualified) {
            return !qualified ? name : moduleName + "." + name;
        }

        /**
         * lastValue is written only when non-null, so restoreState's containsKey check leaves it
         * null on the way back; uid, minSeen and maxSeen are not in the bundle and keep their
         * current values on restore.
         */
        public void saveState(Bundle outState) {
            if (lastValue != null) {
                outState.putInt("mLastValue", lastValue);
            }
            outState.putLong("mTimestamp", timestamp);
            outState.putLong("mNativeId", nativeId);
            outState.putInt("mId", id);
            outState.putString("mName", name);
            outState.putString("mModuleName", moduleName);
            outState.putString("mDescr", descr);
        }

        public void restoreState(Bundle savedInstanceState) {
            if (savedInstanceState.containsKey("mLastValue")) {
                this.lastValue = savedInstanceState.getInt("mLastValue");
            }
            this.timestamp = savedInstanceState.getLong("mTimestamp");
            this.nativeId = savedInstanceState.getLong("mNativeId");
            this.id = savedInstanceState.getInt("mId");
            this.name = savedInstanceState.getString("mName");
            this.moduleName = savedInstanceState.getString("mModuleName");
            this.descr = savedInstanceState.getString("mDescr");
        }
    }
    public PidsModel(FSModelController forScanController) {
        controller = forScanController;
    }
    /**
     * A null entry leaves 0 at its index, so the array keeps the list's length and order.
     */
    private long[] toNativeIds(ArrayList <PidDetails> pids) {
        long ids[] = new long[pids.size()];
        for (int i = 0; i < pids.size(); ++i) {
            PidDetails pid = pids.get(i);
            if (pid != null) {
                ids[i] = pid.nativeId;
            }
        }
        return ids;
    }
    /**
     * A user minimum is stored as a raw value and is converted to engineering units by the core;
     * without one, the core's default minimum is returned as is.
     */
    public float getMinValue(PidDetails pid) {
        Integer min = getUserMin(pid);
        return min != null ? controller.calcPidFloatCore(pid.nativeId, min) : controller.getPidMinCore(pid.nativeId);
    }
    public float getMaxValue(PidDetails pid) {
        Integer max = getUserMax(pid);
        return max != null ? controller.calcPidFloatCore(pid.nativeId, max) : controller.getPidMaxCore(pid.nativeId);
    }
    /**
     * Any core result other than 1 becomes -1, so callers only test for 1.
     */
    int loadAllPids(ModuleDescriptor module) {
        availablePids.clear();
        int result = controller.loadAllPIDsCore(module.id);
        if (result != 1) {
            return -1;
        }
        return 1;
    }
    int loadProfilePids(ModuleDescriptor module) {
        profilePids.clear();
        int result = controller.getProfilePIDsInModuleCore(module.id);
        if (result != 1) {
            return -1;
        }
        return 1;
    }
    /**
     * Returns 1 at once, without reloading, when the name matches the current module; a non-null
     * name is required, since it is dereferenced.
     */
    public int selectModule(final String module) {
        if (controller == null) {
            return -1;
        }
        ModuleDescriptor moduleDescriptor = null;
        if (currentModule != null && module.equals(currentModule.name)) {
            return 1;
        }
        // The all-modules entry is not in mModulesByName and is matched by name.
        if (module.equals(controller.mModuleAll.name)) {
            moduleDescriptor = controller.mModuleAll;
        }
        else {
            moduleDescriptor = controller.mModulesByName.get(module);
        }
        int result;
        if (moduleDescriptor != null) {
            result = loadAllPids(moduleDescriptor);
            if (result != 1) {
                return -1;
            }
            // Set before sorting, because isAllModule reads currentModule to decide on qualified
            // names; if a later step fails, the method returns -1 with the new module already
            // current.
            currentModule = moduleDescriptor;
            final boolean qualified = this.isAllModule();
            // Sorted by the name shown on screen, so in the all-modules view a PID sorts as
            // "module.name" and entries group by module.
            Collections.sort(availablePids, new Comparator<PidDetails>() {
                public int compare(PidDetails o1, PidDetails o2) {
                    return o1.displayName(qualified).compareTo(o2.displayName(qualified));
                }
            });
            // The profile has to be in the core before loadProfilePids reads its PIDs back.
            result = controller.loadPIDProfileToModuleCore(moduleDescriptor.id);
            if (result != 1) {
                return -1;
            }

            result = loadProfilePids(moduleDescriptor);
            if (result != 1) {
                return -1;
            }

            // Without a default buffer every profile PID loses its last value; with one, the
            // cursor goes to the last line, e.g. a buffer of 120 lines puts it at 119.
            result = controller.loadDefaultBufferCore(moduleDescriptor.id);
            if (result != 1) {
                for (PidDetails pid : profilePids) {
                    if (pid != null) {
                        pid.lastValue = null;
                    }
                }
            }
            else {
                buffer.lastLineTime = buffer.getBufferSize() - 1;
                applyBufferAt(buffer.lastLineTime);
            }
        }
        else {
            return -1;
        }
        return 1;
    }

    /**
     * The timestamp is the wall-clock time of the notification, not the time stored in the buffer
     * line.
     */
    void notifyPidUpdate(int index, int value, boolean isValid, boolean batchMode) {
        if (listener != null) {
            long ts = System.currentTimeMillis();
            listener.onPidValue(index, value, ts, isValid, batchMode);
        }
    }

    /**
     * The core returns a pair of status and raw value; only status 1 yields a value, and anything
     * else gives null.
     */
    public Integer toRawValue(PidDetails pid, float value) {
        int[] result = controller.reversePidCore(pid.nativeId, value);
        if (result[0] != 1) {
            return null;
        }
        else {
            return result[1];
        }
    }
    public String formatWithUnit(PidDetails pid, int value) {
        return controller.calcPidWithUnitCore(pid.nativeId, value);
    }

    public String formatValue(PidDetails pid, int value) {
        return controller.calcPidStringCore(pid.nativeId, value);
    }

    public void clearModule() {
       currentModule = null;
    }

    /**
     * A listType of 1 goes to profilePids and every other value to availablePids.
     */
    public void addPid(int listType, int id, long uid, long nativeId, final String name, final String module, final String descr) {
        PidDetails pid = new PidDetails();
        pid.id = id;
        pid.uid = uid;
        pid.name = name;
        pid.moduleName = module;
        pid.descr = descr;
        pid.nativeId = nativeId;
        // Called for its side effect: a precision stored in the preferences is pushed to the core;
        // the returned value is ignored.
        getUserPrecision(pid);
        if (listType == 1) {
            profilePids.add(pid);
        }
        else {
            availablePids.add(pid);
        }
    }
    public void applyBufferAt(long time) {
        if (buffer == null || time < 0 || time >= buffer.getBufferSize()) {
            return;
        }

        int num = buffer.getPidsNum();
        if (num != profilePids.size()) {
            return;
        }

        for (int i = 0; i < num; ++i) {
            int item = buffer.getItem(time, i);
            boolean bIsValid = buffer.isValidValue(item);
            PidDetails pid = profilePids.get(i);
            if (pid != null) {
                // Cleared first, so an invalid item leaves no stale value; the listener still gets
                // the raw item, along with its validity flag.
                pid.lastValue = null;
                if (bIsValid) {
                    pid.lastValue = item;
                }
                notifyPidUpdate(i, item, bIsValid, false);
            }
        }
        // After all values, the listener gets the buffer's time text for that line.
        notifyMessage(buffer.getBufferTime(time));
    }
    /**
     * The core returns a flag and a value; a nonzero flag wins, otherwise the preference key is
     * tried, e.g. id 42 reads "PID_MIN42", and null means no user minimum anywhere.
     */
    public Integer getUserMin(PidDetails pid) {
        int[] value = controller.getPidUserMinCore(pid.nativeId);
        if (value[0] != 0) {
            return value[1];
        }
        SharedPreferences prefs = controller.getSharedPreferences();
        String key = "PID_MIN" + Integer.toString(pid.id);
        if (prefs.contains(key)) {
            return prefs.getInt(key, 0);
        }
        return null;
    }
    /**
     * A null value removes the key and tells the core the limit is unset, with -1 only as a
     * filler; commit writes synchronously before the core is updated.
     */
    public void setUserMin(PidDetails pid, Integer value) {
        SharedPreferences prefs = controller.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        int min = -1;
        boolean isSet = false;
        String key = "PID_MIN" + Integer.toString(pid.id);
        if (value != null) {
            isSet = true;
            min = value;
            editor.putInt(key, value);
        }
        else {
            editor.remove(key);
        }
        editor.commit();
        controller.setPidUserMinCore(pid.nativeId, min, isSet);
    }
    /**
     * Same lookup order as getUserMin, with the "PID_MAX" key.
     */
    public Integer getUserMax(PidDetails pid) {
        int[] value = controller.getPidUserMaxCore(pid.nativeId);
        if (value[0] != 0) {
            return value[1];
        }
        SharedPreferences prefs = controller.getSharedPreferences();
        String key = "PID_MAX" + Integer.toString(pid.id);
        if (prefs.contains(key)) {
            return prefs.getInt(key, 0);
        }
        return null;
    }
    /**
     * Same as setUserMin, with the "PID_MAX" key and the core's maximum setter.
     */
    public void setUserMax(PidDetails pid, Integer value) {
        SharedPreferences prefs = controller.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        int max = -1;
        boolean isSet = false;
        String key = "PID_MAX" + Integer.toString(pid.id);
        if (value != null) {
            isSet = true;
            max = value;
            editor.putInt(key, value);
        }
        else {
            editor.remove(key);
        }
        editor.commit();
        controller.setPidUserMaxCore(pid.nativeId, max, isSet);
    }

    public void setListener(PidsBaseFragment listener) {
        this.listener = listener;
    }
    /**
     * Only clears when the given fragment is the registered listener, so a stale fragment cannot
     * drop a newer one.
     */
    public void removeListener(PidsBaseFragment listener) {
        if (this.listener != null && listener.equals(this.listener)) {
            this.listener = null;
        }
    }
    public boolean isPmEnabled() {
        return controller.mbPM;
    }
    public float getDefaultMin(PidDetails pid) {
        return controller.getPidMinCore(pid.nativeId);
    }

    public float valueFromRaw(PidDetails pid, int value) {
        return controller.calcPidFloatCore(pid.nativeId, value);
    }
    /**
     * The core receives the profile's native ids in the current list order, so reordering
     * profilePids changes the saved order.
     */
    public int updateProfile(ModuleDescriptor module) {
        if (module == null) {
            return -1;
        }

        return controller.updatePIDProfileCore(module.id, toNativeIds(profilePids));
    }

    public int exportCsv(String fileName) {
        if (currentModule == null) {
            return -1;
        }
        SharedPreferences prefs = controller.getSharedPreferences();
        // Only the first character of the delimiter preference is used; the default is ";".
        String delimiter = prefs.getString("csv_delimiter_preference", ";");

        return controller.saveCSVCore(fileName, currentModule.id, isBufferLoaded(), delimiter.charAt(0));
    }
    public boolean isBusy() {
        return controller.mbBusy;
    }
    public float getDefaultMax(PidDetails pid) {
        return controller.getPidMaxCore(pid.nativeId);
    }

    /**
     * A negative precision removes the stored key, but the negative value is still passed to the
     * core.
     */
    public void setUserPrecision(PidDetails pid, int precision) {
        SharedPreferences prefs = controller.getSharedPreferences();
        String key = "PID_PRECISION" + Integer.toString(pid.id);
        SharedPreferences.Editor editor = prefs.edit();
        if (precision >= 0) {
            editor.putInt(key, precision);
        }
        else {
            editor.remove(key);
        }
        editor.commit();
        controller.setPidUserPrecisionCore(pid.nativeId, precision);
    }
    public boolean isBufferLoaded() {
        return controller.mbLoad;
    }

    /**
     * A negative result from the core means no precision is set there; a stored preference is then
     * copied into the core so later core reads see it.
     */
    public int getUserPrecision(PidDetails pid) {
        int precision = controller.getPidUserPrecisionCore(pid.nativeId);
        if (precision < 0) {
            SharedPreferences prefs = controller.getSharedPreferences();
            String key = "PID_PRECISION" + Integer.toString(pid.id);
            if (prefs.contains(key)) {
                precision = prefs.getInt(key, 0);
                controller.setPidUserPrecisionCore(pid.nativeId, precision);
            }
        }
        return precision;
    }
    public int loadBuffer(String fileName) {
        int result = -1;
        // The load clears profilePids, so a copy is kept and put back when the core fails.
        ArrayList<PidDetails> savedPids = new ArrayList<PidDetails>(profilePids);
        profilePids.clear();
        result = controller.loadBufferCore(fileName);
        if (result != 1) {
            profilePids = savedPids;
        }
        else {
            controller.mbLoad = true;
            buffer.lastLineTime = 0;
            applyBufferAt(0);
        }
        return result;
    }

    /**
     * currentModule must be non-null here; it is dereferenced without a check.
     */
    public int loadProfile(String profile) {
        profilePids.clear();
        int result = controller.loadPIDProfileCore(currentModule.id, profile);
        if (result != 1) {
            return -1;
        }
        return 1;
    }
    /**
     * Starts buffer recording before monitoring, marks the controller busy and tells the event
     * callbacks; returns 1 whatever the core calls did.
     */
    public int startMonitoring() {
        if (currentModule == null) {
            return -1;
        }
        controller.startPMBufferCore(currentModule.id);
        controller.startPMCore(currentModule.id);
        controller.mbBusy = true;
        EventCallbacks cb = controller.getEventCallbacks();
        if (cb != null) {
            cb.onBusyChanged(true);
        }
        return 1;
    }
    /**
     * Needs a non-empty profile name and a current module whose id is not 0; otherwise -1.
     */
    public int saveProfile(String profile) {
        if (profile != null && !profile.isEmpty() && currentModule != null && currentModule.id != 0) {
            return controller.savePIDProfileCore(profile, currentModule.id, toNativeIds(profilePids));
        }
        return -1;
    }

	/**
	 * The core also receives the measurement preference, which defaults to true when unset.
	 */
	public void setPidTypeId(PidDetails pid, int pidTypeId) {
        SharedPreferences prefs = controller.getSharedPreferences();
        boolean units = prefs.getBoolean("measurement_preference", true);
        controller.setCurrentPidTypeIdCore(pid.nativeId, pidTypeId, units);
	}

    void notifyMessage(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }
    public void stopMonitoring() {
        controller.stopPMCore();
        controller.mbBusy = true;
    }
    /**
     * Modules are compared by name, not by identity.
     */
    public boolean isAllModule() {
      return currentModule != null && controller != null &&
                controller.mModuleAll != null && currentModule.name.equals(controller.mModuleAll.name);
    }

    /**
     * Moves the cursor to the last buffer line without applying it, then signals onFinished.
     */
    void stopBuffer() {
        controller.stopPMBufferCore();
        buffer.lastLineTime = buffer.getBufferSize() - 1;
        if (listener != null) {
            listener.onFinished();
        }
    }
    /**
     * Type 0 removes the key, and getDisplayType returns 0 for a missing key, so storing 0 and
     * storing nothing read back the same.
     */
    public void setDisplayType(PidDetails pid, int type) {
        SharedPreferences prefs = controller.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        String key = "PID_DISPLAY_TYPE" + Integer.toString(pid.id);
        if (type == 0) {
            editor.remove(key);
        }
        else {
            editor.putInt(key, type);
        }
        editor.commit();
    }
    public int getDisplayType(PidDetails pid) {
        SharedPreferences prefs = controller.getSharedPreferences();
        String key = "PID_DISPLAY_TYPE" + Integer.toString(pid.id);
        if (prefs.contains(key)) {
            return prefs.getInt(key, 0);
        }
        return 0;
    }
    public int getInstrumentColor() {
        SharedPreferences prefs = controller.getSharedPreferences();
        // The preference is stored as a string; Integer.parseInt throws NumberFormatException if
        // it is not numeric.
        String color = prefs.getString("instrument_color_preference", "0");
        return  Integer.parseInt(color);
    }
    public String getUnitName(PidDetails pid) {
        return controller.getPidUnitNameCore(pid.nativeId);
    }
    public void refreshActiveIds() {
        activeIds.clear();
        for (int i = 0; i < profilePids.size(); ++i) {
            PidDetails pid = profilePids.get(i);
            if (pid != null) {
                activeIds.add(pid.uid);
            }
        }
    }
    /**
     * Keeps profile entries whose uid is still active, in their order, then appends active PIDs
     * from availablePids; e.g. profile [A,B], activeIds {B,C} and available [A,B,C] give [B,C].
     */
    public void rebuildProfilePids() {
        ArrayList<PidDetails> activePids = new ArrayList<PidDetails>();

        for (int i = 0; i < profilePids.size(); ++i) {
            PidDetails pid = profilePids.get(i);
            if (pid != null && activeIds.contains(pid.uid)) {
                activePids.add(pid);
                // Removing the matched uid stops the second loop from adding the same PID again;
                // afterwards activeIds holds only the uids taken from availablePids.
                activeIds.remove(pid.uid);
            }
        }

        for (int i = 0; i < availablePids.size(); ++i) {
            PidDetails pid = availablePids.get(i);
            if (pid != null && activeIds.contains(pid.uid)) {
                activePids.add(pid);
            }
        }

        profilePids = activePids;
    }

    public int resolveDisplayType(PidDetails pid) {
        // An unsupported PID always resolves to type 1, whatever is stored.
        if (!isTypeSupported(pid)) {
            return 1;
        }

        // no stored display type falls back to type 3
        int type = getDisplayType(pid);
        if (type == 0) {
            type = 3;
        }
        return type;
    }

    public String getHelp(PidDetails pid) {
        String help = controller.getPidHelp(pid.nativeId);
        // A missing help text becomes a single space, so callers always get a non-empty string.
        return help == null ? " " : help;
    }

    /**
     * Only runs when a buffer has been loaded, and needs a current module; it rereads the profile
     * PIDs and shows the default buffer's last line.
     */
    public void reloadBuffer() {
        if (!controller.mbLoad) {
            return;
        }

        int result = loadProfilePids(currentModule);
        if (result != 1) {
            return;
        }

        result = controller.loadDefaultBufferCore(currentModule.id);
        if (result == 1) {
            buffer.lastLineTime = buffer.getBufferSize() - 1;
            applyBufferAt(buffer.lastLineTime);
        }
    }
    /**
     * A PID whose effective minimum equals its maximum is rejected before its type id is checked.
     */
    public boolean isTypeSupported(PidDetails pid) {
        float min = getMinValue(pid);
        float max = getMaxValue(pid);
        if (min == max) {
            return false;
        }

        // the high byte of the type id selects the unit group
        int type_id = controller.getCurrentPidTypeIdCore(pid.nativeId) >> 8;
        return  (type_id >= 1 && type_id <= 4) ||
                (type_id >= 10 && type_id <= 24) ||
                (type_id >= 38 && type_id <= 51) ||
                (type_id >= 53 && type_id <= 54) ||
                (type_id >= 56 && type_id <= 96);
    }
    /**
     * Each available PID whose current type id is 0xFFFF gets that same id set again, together
     * with the current measurement preference.
     */
    public void setUnsetTypes() {
        SharedPreferences prefs = controller.getSharedPreferences();
        boolean units = prefs.getBoolean("measurement_preference", true);
        for (int i = 0; i < availablePids.size(); ++i) {
            PidDetails pid = availablePids.get(i);
            int type = controller.getCurrentPidTypeIdCore(pid.nativeId);
            if (type == 0xFFFF) {
                controller.setCurrentPidTypeIdCore(pid.nativeId, 0xFFFF, units);
            }
        }
    }
    /**
     * A null array from the core gives null; otherwise null entries are dropped and the list may
     * be empty.
     */
    public ArrayList <OBDPidType> getPidTypes(PidDetails pid) {
        OBDPidType[] types = controller.loadPidTypesCore(pid.nativeId);
        if (types == null) {
            return null;
        }
        ArrayList <OBDPidType> types_list = new ArrayList<OBDPidType>();
        for (OBDPidType type : types) {
            if (type != null) {
                types_list.add(type);
            }
        }
        return types_list;
    }
    public void setConverterChain(PidDetails pid, int chain) {
        controller.setConverterChainCore(pid.nativeId, chain);
    }
}
