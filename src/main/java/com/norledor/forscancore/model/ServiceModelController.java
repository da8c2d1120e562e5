/*
 * Ties the shared model controller to the service session and, on each update, asks any registered
 * event callbacks to refresh the SERVICE fragment.
 */
package com.norledor.forscancore.model;

public class ServiceModelController extends ATModelController {

	public ServiceModelController(FSModelController model) {
		super(model);
	}

	@Override
	protected int getSession(){
		return getSessionService();
	}
	
	@Override
	protected void updateFragment() {
		if (mModel != null){
			if (mModel.mEventCallbacks != null){
				mModel.mEventCallbacks.onFragmentUpdate("SERVICE");
			}
		}
	}
}
