/*
 * Checks single rules of the model and helpers directly instead of through whole screens. These
 * cover cutting template tags, styled text at the end of a string, DTC groups by module,
 * monitoring being stopped before a disconnect, and the graph axis scale.
 */
package com.norledor.forscancore;

import android.app.AlertDialog;

import com.norledor.forscancore.model.DtcItem;
import com.norledor.forscancore.model.FSModelController;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppCase {

    @Test
    public void cutTemplatesDropsCompleteTagsOnly() {
        launch();
        FSModelController m = model();
        // Only complete tags with the given start marker lose their markup and keep their text. A
        // different marker, or an unclosed one, stays as written.
        assertEquals("P0301 misfire, see more", m.cutTemplates("%%h(P0301)() misfire, see %%h(more)(1A)", "%%h(", ")(", ")"));
        assertEquals("%%m(keep)() and %%h(open", m.cutTemplates("%%m(keep)() and %%h(open", "%%h(", ")(", ")"));
    }

    @Test
    public void styledTextKeepsAMarkerAtItsEnd() {
        assertEquals("Load 50%%", AppUtils.buildStyledText("Load 50%%", 0).toString());
        // A marker at the very end of the text is kept as literal text, both as a bare %% and as
        // %%h.
        assertEquals("Load %%h", AppUtils.buildStyledText("Load %%h", 0).toString());
    }

    @Test
    public void readingOneModuleReplacesOnlyItsGroup() {
        connectDemo();
        ArrayList<DtcItem> other = new ArrayList<>();
        DtcItem item = new DtcItem();
        item.moduleId = "TCM";
        other.add(item);
        model().mDTCList.add(other);
        model().readDTC("PCM");
        assertTrue(Host.waitFor(() -> !model().mbBusy));
        // The seeded TCM group stays first, and reading PCM adds its own group with P0301 after
        // it.
        assertEquals(2, model().mDTCList.size());
        assertEquals("TCM", model().mDTCList.get(0).get(0).moduleId);
        assertEquals("P0301", model().mDTCList.get(1).get(0).dtcCode);
    }

    @Test
    public void readingWhileDisconnectedEndsWithTheReasonInTheLog() {
        launch();
        model().readDTC(null);
        assertTrue(Host.waitFor(() -> !model().mbBusy));
        assertTrue(model().mDTCList.isEmpty());
        // Reading without a connection leaves the list empty and logs the reason as the last
        // message.
        assertEquals("DTC: Not connected", model().mLog.get(model().mLog.size() - 1).message);
    }

    @Test
    public void disconnectingWhileMonitoringStopsTheMonitoringFirst() {
        connectDemo();
        startMonitoring();
        clickMenu(main, AppResources.ViewIds.action_disconnect);
        clickDialog(main, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !model().mbConnected));
        assertFalse(model().mbPM || model().mbBusy);
        // Disconnecting ends monitoring, but the recorded buffer survives.
        assertTrue(model().getPIDSModel().buffer.getBufferSize() > 0);
    }

    @Test
    public void graphAxisScaleCoversTheRangeInWholeSteps() {
        AppUtils.AxisScale scale = AppUtils.computeAxisScale(0, 37, 4, 8, true);
        assertEquals(1, scale.status);
        assertEquals(6, scale.step, 0);
        // For 0 to 37 the step is 6 and the count is 7, covering 0 to 42, the smallest such range
        // here. An empty range of 5 to 5 gives status -1.
        assertEquals(7, scale.count, 0);
        assertEquals(-1, AppUtils.computeAxisScale(5, 5, 4, 8, true).status);
    }
}
