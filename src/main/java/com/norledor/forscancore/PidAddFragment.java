/*
 * Shows the PIDs held by the shared PIDs model in a list that narrows as the user types, and opens
 * a PidDetailFragment for the tapped PID. onCreate fetches the model, and onViewCreated builds the
 * list adapter from it, so the model must be set before the view is created. Each tap packs the
 * PID's state into the new fragment's arguments and swaps it into the main detail container on the
 * back stack. Each edit of the filter field passes the whole current text to the adapter's filter.
 */
package com.norledor.forscancore;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norledor.forscancore.model.PidsAddAdapter;
import com.norledor.forscancore.model.PidsModel;
import com.norledor.forscancore.model.PidsModel.PidDetails;

public class PidAddFragment extends LogBaseFragment {
    PidsModel pidsModel;
    PidsAddAdapter pidListAdapter;
    ListView pidList = null;

    /*
     * Reload the PIDs model before the parent's refresh.
     */
    @Override
    public void refresh() {
        pidsModel.rebuildProfilePids();
        super.refresh();
    }

    /*
     * The system calls this when creating the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onViewCreated hands this model to the adapter factory and would
        // otherwise pass null.
        pidsModel = FSBaseActivity.getModelController().getPIDSModel();
        setHasOptionsMenu(true);
    }

    /*
     * The system calls this to create the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View navigationView = inflater.inflate(AppResources.LayoutIds.navi_pids_add, container, false);
        setupParentLink((TextView) navigationView.findViewById(AppResources.ViewIds.detail_navigation),
                navigationView.findViewById(AppResources.ViewIds.detail_separator));
        return navigationView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pidList = (ListView) view.findViewById(AppResources.ViewIds.all_pids);
        // The factory builds the adapter over the model fetched in onCreate; the click listener
        // and the filter watcher below both read this field.
        pidListAdapter = FSBaseActivity.fragmentFactory.createHandler( pidsModel, getActivity() );
        pidList.setAdapter(pidListAdapter);

        pidList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter may return null for a position, and such taps open nothing.
                PidDetails details = pidListAdapter.getPidAt(position);
                if (details == null)
                    return;

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Create new fragment to show PID details.
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                PidDetailFragment fragment = new PidDetailFragment();

                Bundle args = new Bundle();
                args.putString( "fragment_name", getResources().getString(AppResources.StringIds.subsection_name_pid_details));
                // The current subsection name travels as the parent name so the detail screen can
                // link back to this list.
                args.putString( "parent_fragment_name", subsectionName );
                // Writes the PID's identity and settings into the same bundle; the detail fragment
                // rebuilds its PidDetails from these arguments with restoreState in its onCreate.
                details.saveState(args);
                fragment.setArguments(args);

                // Replace whatever is in the main detail container with this fragment,
                // and add the transaction to the back stack so the user can navigate back
                transaction.replace(AppResources.ViewIds.main_detail_container, fragment);
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();
            }
        });

        final EditText filterInput = (EditText) view.findViewById(AppResources.ViewIds.filter_input);
        filterInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus hides the keyboard; gaining focus leaves it alone.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(filterInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void  beforeTextChanged (CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full current text is filtered on each change rather than just the edited
                // range, so deleting all characters filters with an empty sequence.
                pidListAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
