/*
 * Lets a holder ask a fragment to redraw from the current model data.
 */
package com.norledor.forscancore.fragments;

public interface Refreshable {
	public abstract void refresh();
}
