/*
 * One unit type a PID can be shown in, as the core lists it: its name, type id, unit and whether
 * it is the current one.
 */
package com.norledor.forscancore.model;

public class OBDPidType {
    public String mName;
    public int mType;
    public boolean mSelected;
    public String mUnit;

    public OBDPidType(String name, int type, boolean selected, String unit) {
        mName = name;
        mType = type;
        mSelected = selected;
        mUnit = unit;
    }
}
