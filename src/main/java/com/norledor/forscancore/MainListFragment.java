/*
 * Builds the section list from the section names string array and adds to each row an icon from
 * sectionIcons and a description from the descriptions array at the same index. A tap passes the
 * row position as the section id to the hosting activity, which must implement Callbacks.
 */
package com.norledor.forscancore;

import android.app.ListFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The list of the nine sections, in the order of FragmentFactory. A tap is handed to the activity
 * through {@link Callbacks}.
 */
public class MainListFragment extends ListFragment {

    public interface Callbacks {
        void onSectionSelected(long id);
    }

    /**
     * Indexed by list position, so the order must match the names and descriptions arrays; getView
     * would throw if the names array held more than these nine entries.
     */
    static final int[] sectionIcons = {
            AppResources.DrawableIds.main_icon_information, AppResources.DrawableIds.main_icon_log,
            AppResources.DrawableIds.main_icon_dtc, AppResources.DrawableIds.main_icon_table,
            AppResources.DrawableIds.main_icon_dashboard, AppResources.DrawableIds.main_icon_graph,
            AppResources.DrawableIds.main_icon_tests, AppResources.DrawableIds.main_icon_service,
            AppResources.DrawableIds.main_icon_settings};

    public void setActivatedMode(boolean activated) {
        // Single choice keeps the tapped row highlighted; the list view must already exist when
        // this is called.
        getListView().setChoiceMode(activated ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        final String[] descriptions = res.getStringArray(AppResources.ArrayIds.section_descr_array);
        setListAdapter(new ArrayAdapter<String>(getActivity(), AppResources.LayoutIds.list_row, AppResources.ViewIds.section,
                res.getStringArray(AppResources.ArrayIds.section_names_array)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter puts the name into the section text view and may recycle
                // convertView; the icon and description are set on every call because a recycled
                // row still holds another position's values.
                View row = super.getView(position, convertView, parent);
                ((ImageView) row.findViewById(AppResources.ViewIds.icon)).setImageResource(sectionIcons[position]);
                ((TextView) row.findViewById(AppResources.ViewIds.section_description)).setText(descriptions[position]);
                return row;
            }
        });
    }

    /**
     * The position is passed rather than the adapter's id; the cast throws if the activity does
     * not implement Callbacks.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ((Callbacks) getActivity()).onSectionSelected(position);
    }
}
