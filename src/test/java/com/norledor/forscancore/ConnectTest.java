package com.norledor.forscancore;

import android.app.AlertDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectTest extends AppCase {

    @Test
    public void demoConnectsReadsTheVehicleAndDisconnects() {
        connectDemo();
        assertTrue(model().getVehicleInfoCore(), model().getVehicleInfoCore().contains("VIN: 1FTEW1EP3KFA00001"));
        clickMenu(main, AppResources.ViewIds.action_disconnect);
        clickDialog(main, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> !model().mbConnected));
    }
}
