/*
 * Lists the available tests of the service or tests controller, chosen by the MODEL_TYPE argument,
 * in an expandable list. onCreate picks the controller, and onViewCreated builds the adapter over
 * its mATList. Child clicks pass the row's checkbox to the adapter, and refresh just notifies the
 * adapter.
 */
package com.norledor.forscancore.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.norledor.forscancore.FSBaseActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ac.TestsExpandableListAdapter;

/**
 * Fragment to display list of available tests
 *
 */
public class TestsFragment extends Fragment implements ExpandableListView.OnChildClickListener, Refreshable {

protected ATModelController modelController;
protected TestsExpandableListAdapter adapter = null;
	
	@Override
	public void refresh() {
		// adapter is set only in onViewCreated, so earlier calls do nothing.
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
        
		FSModelController mc = FSBaseActivity.getModelController();
		if ( mc == null ) {		
			return;
		}
		// Any MODEL_TYPE other than SERVICE, or none at all, selects the tests model.
		if (modeClass.equals("SERVICE")) {
			modelController = mc.getServiceModel();
		} else {
			modelController = mc.getTestsModel();
		}

    }
    
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tests_list, parent, false);
        return v;
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExpandableListView tvw = (ExpandableListView) view.findViewById(R.id.tests_list);
        adapter = new TestsExpandableListAdapter(getActivity(), modelController, modelController.mATList);
        tvw.setAdapter(adapter);
	    // Hide the default group indicator
	    tvw.setGroupIndicator(null);	    
	    // Child clicks come back to onChildClick below.
	    tvw.setOnChildClickListener(this);
    }


	/* (non-Javadoc)
	 * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {

		// The checkbox is looked up inside the clicked row view and handed to the adapter with the
		// group and child positions.
		CheckBox chkView = (CheckBox)v.findViewById(R.id.selected_button);
		if(adapter != null)
			adapter.setButtonCheck(groupPosition, childPosition, chkView);
		
		// Returning false reports the click as not handled, so the list's own handling still
		// applies.
		return false;
	}
}
