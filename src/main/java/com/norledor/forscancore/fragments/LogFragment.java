/*
 * Lists log records in a ListFragment, bound to the log model of the service or tests controller
 * chosen by the MODEL_TYPE argument; refresh only tells the adapter that its data changed.
 */
package com.norledor.forscancore.fragments;

import android.app.ListFragment;
import android.os.Bundle;

import com.norledor.forscancore.FSBaseActivity;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.LogAdapter;
import com.norledor.forscancore.model.ac.ACLogModelController;

/**
 * Fragment with logging
 *
 */
public class LogFragment extends ListFragment implements Refreshable {

	ACLogModelController logModel = null;
	LogAdapter adapter = null;

	@Override
	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        
        do {
            String modeClass = "TESTS";      
            Bundle b = getArguments();        
    		if (b.containsKey("MODEL_TYPE")) {
    			modeClass = b.getString("MODEL_TYPE");
    		}        
            
    		FSModelController mc = FSBaseActivity.getModelController();
    		if ( mc == null ) {
    			break;
    		}
    		ATModelController aCtrl = null;
    		if (modeClass.equals("SERVICE")) {
    			aCtrl = mc.getServiceModel();
    		} else {
    			aCtrl = mc.getTestsModel();
    		}    		
    		if (aCtrl == null ) {
    			break;
    		}
    		// The first model in the list is taken as the log model, so it must be an
    		// ACLogModelController; an empty list leaves the fragment without an adapter.
    		if (aCtrl.mACModelsList.isEmpty()) {
    			break;
    		}
			logModel = (ACLogModelController)aCtrl.mACModelsList.get(0);		
			adapter = new LogAdapter(getActivity(), logModel.mLogRecordList);
			setListAdapter(adapter);
		} while (false);
    }

}
