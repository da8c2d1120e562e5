package com.norledor.forscancore;

import com.norledor.forscancore.model.FSModelController;

/**
 * Section 0: what the core read of the vehicle and the adapter when it connected.
 */
public class InformationFragment extends ItemDetailFragment implements FSModelController.ModelListener {

    @Override
    protected String getText() {
        return modelController.getVehicleInfoCore();
    }

    @Override
    public void refresh() {
        showText();
    }
}
