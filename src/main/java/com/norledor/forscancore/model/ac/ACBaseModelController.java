/*
 * One component of a running test or service procedure (log, progress, DTC or table), mirrored by
 * a model in the core. The core fills it through the update*WithPacketCore calls.
 */
package com.norledor.forscancore.model.ac;

import com.norledor.forscancore.model.ATModelController;

import java.io.PrintWriter;

public class ACBaseModelController {
    public static final int TYPE_LOG = 0;
    public static final int TYPE_PROGRESS = 1;
    public static final int TYPE_DTC = 2;
    public static final int TYPE_TABLE = 7;
    /** Packet types: 1 replaces the data, 4 clears it, others add to it */
    public static final int PACKET_UPDATE = 1;
    public static final int PACKET_CLEAR = 4;

    protected ATModelController owner;
    public long mNativeId;
    public int mTypeId;
    public String mName = "";
    public String mTabName = "";

    /**
     * Makes the component that the creation packet names; the caller releases the packet.
     */
    public static ACBaseModelController createComponentFromPacket(ATModelController at, long packetId) {
        int type = at.getACPacketComponentCore(packetId);
        ACBaseModelController model;
        if (type == TYPE_LOG)
            model = new ACLogModelController();
        else if (type == TYPE_PROGRESS)
            model = new ACProgressModelController();
        else if (type == TYPE_DTC)
            model = new ACDTCModelController();
        else if (type == TYPE_TABLE)
            model = new ACTableModelController();
        else
            model = new ACBaseModelController();
        model.owner = at;
        model.mTypeId = type;
        model.mNativeId = at.createNativeACModelCore(model, packetId);
        return model;
    }

    /**
     * Takes the packet over and releases it.
     */
    public void updateWithPacket(int packetType, long packetId) {
        if (packetType == PACKET_CLEAR)
            clear();
        else if (packetType == PACKET_UPDATE)
            owner.updateUpdWithPacketCore(this, mNativeId, packetId);
        else
            owner.updateAddWithPacketCore(this, mNativeId, packetId);
        owner.releaseACPacketCore(packetId);
    }

    protected void clear() {
    }

    public boolean isSaveSupported() {
        return false;
    }

    public boolean isClearSupported() {
        return isSaveSupported();
    }

    public void saveDataToTxt(PrintWriter out) {
    }
}
