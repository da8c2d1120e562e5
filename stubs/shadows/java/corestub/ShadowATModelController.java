/*
 * Stand-in for the native side of ATModelController (the maker's engine is not rebuilt): a
 * Robolectric shadow that keeps the packets a procedure sends and the core's mirror of each
 * component, and fills the components' data when the app hands a packet over.
 */
package corestub;

import com.norledor.forscancore.FSBaseActivity;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACDTCModelController;
import com.norledor.forscancore.model.ac.ACLogModelController;
import com.norledor.forscancore.model.ac.ACProgressModelController;
import com.norledor.forscancore.model.ac.ACTableModelController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(ATModelController.class)
public class ShadowATModelController {
    static final int DTC = 2;
    static final int TABLE = 7;

    /** What a packet carries: the component (a type in creation packets, else a slot), a text and a number */
    static final class Packet {
        final int component;
        final String text;
        final int number;
        String section, value;

        Packet(int component, String text, int number) {
            this.component = component;
            this.text = text;
            this.number = number;
        }
    }

    static final AtomicLong nextId = new AtomicLong(1);
    static final Map<Long, Packet> packets = new ConcurrentHashMap<>();

    static long add(Packet packet) {
        long id = nextId.getAndIncrement();
        packets.put(id, packet);
        return id;
    }

    final AtomicLong nextModel = new AtomicLong(1);

    @Implementation
    public long createACPacketCore(int arrayId, int packetType, int component) {
        return add(new Packet(component, null, packetType));
    }

    @Implementation
    public int getACPacketComponentCore(long packetId) {
        return packets.get(packetId).component;
    }

    @Implementation
    public int createNativeACModelCore(ACBaseModelController model, long packetId) {
        String name = packets.get(packetId).text;
        if (name != null)
            model.mName = name;
        return (int) nextModel.getAndIncrement();
    }

    @Implementation
    public void deleteNativeACModelCore(ACBaseModelController model) {
    }

    /** The packets of a procedure's start: two for the log and progress, then one a tab to create */
    @Implementation
    public long[] getGCPacketIdsCore(ACBaseModelController group, long groupId, long packetId) {
        int[] tabs = ShadowFSModelController.tabsOf(packetId);
        long[] ids = new long[2 + tabs.length];
        ids[0] = add(new Packet(0, null, 0));
        ids[1] = add(new Packet(1, null, 0));
        for (int i = 0; i < tabs.length; i++)
            ids[2 + i] = add(new Packet(tabs[i], FSBaseActivity.getModelController().loadResourceFromCore(tabs[i] == DTC ? 10044 : 10061), 0));
        return ids;
    }

    @Implementation
    public int updateUpdWithPacketCore(ACBaseModelController model, long nativeId, long packetId) {
        return updateAddWithPacketCore(model, nativeId, packetId);
    }

    @Implementation
    public int updateAddWithPacketCore(ACBaseModelController model, long nativeId, long packetId) {
        Packet packet = packets.get(packetId);
        if (model instanceof ACLogModelController)
            ((ACLogModelController) model).addLogRecordFromCore(packet.number, packet.text);
        else if (model instanceof ACProgressModelController)
            ((ACProgressModelController) model).iCurrent = packet.number;
        else if (model instanceof ACDTCModelController)
            ((ACDTCModelController) model).mDTCDescriptionsList.add(packet.text);
        else if (model instanceof ACTableModelController)
            ((ACTableModelController) model).addRowFromCore(packet.section, packet.text, packet.value);
        else
            return -1;
        return 1;
    }

    @Implementation
    public void releaseACPacketCore(long packetId) {
        packets.remove(packetId);
    }

    @Implementation
    public void addToACLogCore(ACBaseModelController model, long nativeId, int loggerPacketType, int id) {
        ((ACLogModelController) model).addLogRecordFromCore(loggerPacketType, FSBaseActivity.getModelController().loadResourceFromCore(id));
    }

    @Implementation
    public int prepareStartMessageEventCore(long packetId, FSGUIEvent event) {
        event.mLabel = FSBaseActivity.getModelController().loadResourceFromCore(ShadowFSModelController.titleOf(packetId));
        event.mText = event.mLabel;
        return 1;
    }

    @Implementation
    public int getSessionTest() {
        return ShadowFSModelController.TESTS;
    }

    @Implementation
    public int getSessionService() {
        return ShadowFSModelController.SERVICE;
    }
}
