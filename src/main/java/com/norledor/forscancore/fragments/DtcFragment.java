/*
 * Shows the DTC description list as styled, clickable text. onCreate finds the DTC model in the
 * service or tests controller chosen by the MODEL_TYPE argument. onCreateView and refresh both
 * fill the description TextView from that model's list.
 */
package com.norledor.forscancore.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.FSBaseActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACDTCModelController;

/**
 * Fragment for displaying DTC
 *
 */
public class DtcFragment extends Fragment implements Refreshable {

	@Override
	public void refresh() {
		// Does nothing before the view exists or after it is destroyed.
		View view = getView();
		if (view != null) {
			TextView dtcText = (TextView)view.findViewById(R.id.dtc_description);
			populateDescriptions(dtcText);			
		}
	}
	
	/**
	 * Retrieve DTC descriptions from the DTC models and populate TextView
	 * @param tv - TextView to be filled with descriptions
	 */
	public void populateDescriptions(TextView tv){
		
		// Without a model, the TextView is left as it is, not cleared.
		if ( dtcModel == null ) {
			return;
		}
		ArrayList<String> descriptions = dtcModel.mDTCDescriptionsList;
		
		// Cleared first, so repeated refreshes replace the text rather than append to it.
		tv.setText("");
		for(int i = 0; i < descriptions.size(); i++ ){
			tv.append(AppUtils.buildStyledText(descriptions.get(i), 0));
		}
	}

	ACDTCModelController dtcModel = null;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        // Any MODEL_TYPE other than SERVICE, or none at all, selects the tests model.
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
			if (modeClass.equals("SERVICE")) {
				aCtrl = mc.getServiceModel();
			} else {
				aCtrl = mc.getTestsModel();
			}
			if (aCtrl == null ) {
				break;
			}
			for(int i = 0; i < aCtrl.mACModelsList.size(); i++){
				ACBaseModelController mCtrl = aCtrl.mACModelsList.get(i);
				// If several models are of DTC type, the last one wins; with none, dtcModel stays
				// null and the view stays empty.
				if (mCtrl.mTypeId == ACBaseModelController.TYPE_DTC) {
					dtcModel = (ACDTCModelController)mCtrl;
				}
			}
		} while (false);
    }
	
	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup parent,
             Bundle savedInstanceState) {
		 
		 View view = inflater.inflate(R.layout.acdtc_list_item, parent, false);
		 TextView dtcText = (TextView)view.findViewById(R.id.dtc_description);
		 // Lets links in the styled text respond to taps.
		 dtcText.setMovementMethod(LinkMovementMethod.getInstance ());
		 
		 populateDescriptions(dtcText);
		 return view;		 
	 }
}
