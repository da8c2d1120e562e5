/*
 * Shows the table model of the service or tests controller, chosen by the MODEL_TYPE argument, as
 * an expandable list with every group opened. onCreate finds the model, onViewCreated builds the
 * adapter over it, and refresh notifies that adapter.
 */
package com.norledor.forscancore.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.norledor.forscancore.FSBaseActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACTableModelController;
import com.norledor.forscancore.model.ac.TableExpandableListAdapter;

/**
 * Fragment to display an onscreen table
 *
 */
public class TableFragment extends Fragment implements Refreshable {
	
	ACTableModelController tableModel = null;
	TableExpandableListAdapter adapter = null;
	@Override
	public void refresh() {
		// Null until onViewCreated has run, so an early refresh does nothing.
		if (adapter != null) {
			adapter.notifyDataSetChanged();	
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        String modeClass = "TESTS";
        Bundle b = getArguments();
        
		if (b.containsKey("MODEL_TYPE")) {
			modeClass = b.getString("MODEL_TYPE");
		}        
        
		do {
			FSModelController mc = FSBaseActivity.getModelController();
			if ( mc == null ) {
				break;
			}
			ATModelController aCtrl = null;
			// Any MODEL_TYPE other than SERVICE, or none at all, selects the tests model.
			if (modeClass.equals("SERVICE")) {
				aCtrl = mc.getServiceModel();
			} else {
				aCtrl = mc.getTestsModel();
			}
			if (aCtrl == null ) {
				break;
			}
			for (int i = 0; i < aCtrl.mACModelsList.size(); i++){
				ACBaseModelController mCtrl = aCtrl.mACModelsList.get(i);
				// The last TYPE_TABLE model wins; with none, tableModel stays null and is still
				// handed to the adapter.
				if (mCtrl.mTypeId == ACBaseModelController.TYPE_TABLE) {
					tableModel = (ACTableModelController)mCtrl;
				}
			}
		} while (false);
    }
    

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
       View v = inflater.inflate(R.layout.actable_list, parent, false);
        return v;
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ExpandableListView tvw = (ExpandableListView) view.findViewById(R.id.table_list);        
        // Runs after onCreateView, so the list inflated there is found here.
        adapter = new TableExpandableListAdapter(getActivity(),tableModel);
        tvw.setAdapter(adapter);
        // Expands each group so every row shows without a tap.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
        	tvw.expandGroup(i);
        }
    }
}
