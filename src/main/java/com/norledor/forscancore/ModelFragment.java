/*
 * Base fragment that, in onCreate, takes the shared model controller, the optional "fragment_name"
 * argument as the subsection name, and the screen density. Subclasses must call super.onCreate
 * before relying on these fields.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.os.Bundle;

import com.norledor.forscancore.model.FSModelController;

public abstract class ModelFragment extends Fragment {
    protected FSModelController modelController = null;
    protected String subsectionName = null;
    /**
     * Stays 1 until onCreate reads the display metrics.
     */
    protected float density = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A controller that is already set is kept.
        if (modelController == null)
            modelController = FSBaseActivity.getModelController();
        Bundle args = getArguments();
        if (args != null && args.containsKey("fragment_name")) {
            subsectionName = args.getString("fragment_name");
        }
        density = getResources().getDisplayMetrics().density;
    }
}
