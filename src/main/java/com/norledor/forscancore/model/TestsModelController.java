/*
 * Ties the shared model controller to the test session and, on each update, asks any registered
 * event callbacks to refresh the TESTS fragment.
 */
package com.norledor.forscancore.model;

public class TestsModelController  extends ATModelController {

	public TestsModelController(FSModelController model) {
		super(model);
	}

	@Override
	protected int getSession() {
		return getSessionTest();
	}

	@Override
	protected void updateFragment() {
		if (mModel != null){
			if (mModel.mEventCallbacks != null){
				mModel.mEventCallbacks.onFragmentUpdate("TESTS");
			}
		}
	}
}
