/*
 * Shows the status text of one DTC, chosen by the group and child positions that newInstance
 * stores in the fragment arguments. onCreate resolves the text once from modelController.mDTCList
 * and falls back to "Error" when an argument or the controller is missing. onCreateView then sets
 * up the parent navigation link and binds the text as styled, selectable text with clickable
 * links.
 */
package com.norledor.forscancore;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DtcDetailFragment extends LogBaseFragment {
    /**
     * These keys are shared by newInstance, which writes them, and onCreate, which reads them
     * back.
     */
    public static String groupPositionKey = "group_position";
    public static String childPositionKey = "child_position";

    private String dtcDescription;

    public static DtcDetailFragment newInstance(int groupPosition, int childPosition) {
        DtcDetailFragment f = new DtcDetailFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(groupPositionKey, groupPosition);
        args.putInt(childPositionKey, childPosition);
        f.setArguments(args);
        return f;
    }

    public void bindDescription(TextView descrView) {
        // Links in the styled text are clickable only because LinkMovementMethod is set on the
        // view.
        descrView.setText(AppUtils.buildStyledText(dtcDescription, 0));
        descrView.setMovementMethod(LinkMovementMethod.getInstance());
        descrView.setTextIsSelectable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Both keys must be present; if either is missing, the text is "Error" and the list is
        // never touched.
        if (null == args || !(args.containsKey(groupPositionKey) && args.containsKey(childPositionKey))) {
            dtcDescription = "Error";
        } else {
            // The positions must be valid indexes into mDTCList and into that group's list, or get
            // throws.
            if (modelController == null)
                dtcDescription = "Error";
            else
                dtcDescription = modelController.mDTCList.get(args.getInt(groupPositionKey))
                        .get(args.getInt(childPositionKey)).dtcStatus;
        }
        // Both names come from string resources in onCreate, so they are set before onCreateView
        // builds the parent link.
        parentFragmentName = getResources().getString(AppResources.StringIds.section_name_dtc);
        subsectionName = getResources().getString(AppResources.StringIds.subsection_name_description);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.LayoutIds.navigation_detail, container, false);
        TextView descrView = (TextView) rootView.findViewById(AppResources.ViewIds.detail_value);

        final TextView parentView = (TextView) rootView.findViewById(AppResources.ViewIds.detail_navigation);
        final View parentSeparator = rootView.findViewById(AppResources.ViewIds.detail_separator);
        setupParentLink(parentView, parentSeparator);
        bindDescription(descrView);

        return rootView;
    }
}
