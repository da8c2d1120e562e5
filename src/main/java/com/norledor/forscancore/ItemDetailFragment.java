/*
 * Inflates a layout with one text view and fills it from getText, which returns the inherited
 * subsectionName unless a subclass overrides it to show other text.
 */
package com.norledor.forscancore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a section that has no screen of its own: its name and a text.
 */
public class ItemDetailFragment extends ModelFragment {

    protected String getText() {
        return subsectionName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutIds.fragment_main_detail, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(subsectionName);
        showText();
    }

    protected void showText() {
        // Skipped while the view does not exist, so a refresh before onCreateView or after the
        // view is destroyed does nothing.
        if (getView() != null)
            ((TextView) getView().findViewById(AppResources.ViewIds.main_detail)).setText(getText());
    }
}
