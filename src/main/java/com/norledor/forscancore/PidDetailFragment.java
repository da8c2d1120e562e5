/*
 * Edits the settings of one PID: its type and converter chain, user minimum and maximum, precision
 * and display type, writing each change straight into the shared PIDs model. onCreate rebuilds the
 * PidDetails from the fragment arguments and loads its list of types. onCreateView sets the header
 * and the min and max inputs before building the type rows, because building the rows calls
 * refreshMinMax, which writes to those views. The type checkboxes act as a single choice tracked
 * by selectedIndex. Min and max text is parsed, converted to a raw value, checked against the
 * other limit and stored when the field loses focus or on Done.
 */
package com.norledor.forscancore;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.OBDPidType;
import com.norledor.forscancore.model.PidsModel;
import com.norledor.forscancore.model.PidsModel.PidDetails;

import java.util.ArrayList;
import java.util.List;

public class PidDetailFragment extends LogBaseFragment {
    PidsModel pidsModel;
    PidDetails pidDetails = null;
    TableLayout pidDetailTable;
    TextView headerText;
    EditText minInput;
    EditText maxInput;
    /**
     * Position in pidTypes and typeRows of the checked type; stays 0 when no type is marked
     * selected.
     */
    int selectedIndex;
    ArrayList<OBDPidType> pidTypes = null;
    /**
     * Matches pidTypes by index, so typeRows.get(i) holds the row for pidTypes.get(i).
     */
    ArrayList<View> typeRows = null;
    /**
     * Only whether the "update_profile" key is present matters; its value is never read.
     */
    boolean isUpdateProfile = false;

    /**
     * Inserts one row per type into the table from child position 10, each followed by a divider,
     * so row i lands at 10 + 2i and its divider at 11 + 2i. For example, types 0 and 1 take
     * positions 10, 11, 12 and 13. The table must already hold at least 10 children.
     */
    private void buildTypeRows(LayoutInflater inflater, ViewGroup container, View rootView) {
        pidDetailTable = (TableLayout) rootView.findViewById(AppResources.ViewIds.pid_detail_table);
        typeRows = new ArrayList<View>();
        for (int i = 0; i < pidTypes.size(); i++) {
            final OBDPidType type = pidTypes.get(i);
            View row = inflater.inflate(AppResources.LayoutIds.pid_type_row, container, false);
            TextView textView = (TextView) row.findViewById(AppResources.ViewIds.type_text);
            textView.setText(type.mName);
            // Gives each inflated view its own id (text 100 + i, checkbox 200 + i) so a click
            // handler can later find the previous checkbox with findViewById(200 + selectedIndex).
            textView.setId(100 + i);

            final int index = i;
            final CheckBox checkBox = (CheckBox) row.findViewById(AppResources.ViewIds.type_checkbox);
            checkBox.setId(200 + i);
            checkBox.setChecked(type.mSelected);

            // The type marked selected in the model sets the starting selection and converter
            // chain; if several are marked, the last one wins.
            if (type.mSelected) {
                selectedIndex = i;
                pidsModel.setConverterChain(pidDetails, type.mType);
            }

            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    OBDPidType type = pidTypes.get(index);
                    // Picking a new type hides the keyboard, unchecks the previous box, checks
                    // this one, writes the type and converter chain to the model, then reloads the
                    // types so their units and flags match the new choice.
                    if (!type.mSelected) {
                        /* Hide the keyboard of the min/max inputs. */
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(minInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        imm.hideSoftInputFromWindow(maxInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        /* Change selection on the list. */
                        View row = typeRows.get(selectedIndex);
                        CheckBox previousCheckBox = (CheckBox) row.findViewById(200 + selectedIndex);
                        previousCheckBox.setChecked(false);
                        selectedIndex = index;
                        checkBox.setChecked(true);

                        /* Update data model. */
                        pidsModel.setPidTypeId(pidDetails, type.mType);
                        pidsModel.setConverterChain(pidDetails, type.mType);

                        /* Now reload list with new min/max. */
                        pidTypes = pidsModel.getPidTypes(pidDetails);
                        refreshMinMax();
                    } else {
                        // CheckBox toggles itself before the listener runs, so clicking the
                        // checked box would leave no type checked; re-checking it keeps exactly
                        // one box checked.
                        checkBox.setChecked(true);
                    }
                }
            });
            pidDetailTable.addView(row, 10 + (2 * i));
            typeRows.add(row);
            View divider = inflater.inflate(AppResources.LayoutIds.list_divider_table_row, container, false);
            pidDetailTable.addView(divider, 11 + (2 * i));
            // Runs after each row using the current selectedIndex; it needs headerText, minInput
            // and maxInput, which onCreateView assigns before calling this method.
            refreshMinMax();
        }
    }

    /**
     * Returns the formatted minimum, or "" when there is no value or the minimum is not below the
     * stored maximum. The check compares converted values, not raw ones. For example, a min
     * converting to 50 against a max converting to 40 shows the error dialog and returns "", and
     * commitMinMax then clears the user minimum.
     */
    String limitMinText(Integer rawValue) {
        if (rawValue == null) {
            return "";
        }
        Integer maxValue = pidsModel.getUserMax(pidDetails);
        if (maxValue == null) {
            return pidsModel.formatValue(pidDetails, rawValue);
        }
        float minFloat = pidsModel.valueFromRaw(pidDetails, rawValue);
        float maxFloat = pidsModel.valueFromRaw(pidDetails, maxValue);
        if (minFloat >= maxFloat) {
            showMinLessMaxError();
            return "";
        }
        return pidsModel.formatValue(pidDetails, rawValue);
    }

    /**
     * Mirrors limitMinText for the upper limit: it checks against the stored minimum, and an equal
     * or lower maximum shows the error and returns "".
     */
    String limitMaxText(Integer rawValue) {
        if (rawValue == null) {
            return "";
        }
        Integer minValue = pidsModel.getUserMin(pidDetails);
        if (minValue == null) {
            return pidsModel.formatValue(pidDetails, rawValue);
        }
        float maxFloat = pidsModel.valueFromRaw(pidDetails, rawValue);
        float minFloat = pidsModel.valueFromRaw(pidDetails, minValue);
        if (minFloat >= maxFloat) {
            showMinLessMaxError();
            return "";
        }
        return pidsModel.formatValue(pidDetails, rawValue);
    }

    /**
     * Hides the four min/max rows when the selected type has no unit; otherwise the header reads
     * the label followed by ", " and the unit. Only limits that are not null overwrite the inputs,
     * so a null limit leaves the field's current text in place.
     */
    void refreshMinMax() {
        OBDPidType type = pidTypes.get(selectedIndex);

        if (type == null || type.mUnit == null) {
            setMinMaxVisible(false);
        } else {
            String header = getResources().getString(AppResources.StringIds.label_min_max);
            if (type.mUnit != null) {
                header += ", " + type.mUnit;
            }
            headerText.setText(header);
            setMinMaxVisible(true);
            Integer min = pidsModel.getUserMin(pidDetails);
            if (min != null) {
                String minText = pidsModel.formatValue(pidDetails, min);
                minInput.setText(minText);
            }

            Integer max = pidsModel.getUserMax(pidDetails);
            if (max != null) {
                String maxText = pidsModel.formatValue(pidDetails, max);
                maxInput.setText(maxText);
            }
        }
    }

    /**
     * Converts the edited field's text to a raw value through the model, then stores it only if
     * the matching limit method returns text. Empty text or unparsable text such as "abc" gives
     * null, and the limit method turns null into "", so the limit is cleared.
     */
    void commitMinMax(boolean inputIsMin) {
        Integer rawValue = null;
        EditText input = inputIsMin ? minInput : maxInput;
        String text = input.getText().toString();
        if (text != null && text.length() > 0) {
            try {
                float inputValue = Float.parseFloat(text);
                rawValue = pidsModel.toRawValue(pidDetails, inputValue);
            } catch (NumberFormatException e) {
                // a part of a number, such as "-" or ".", sets no limit
            }
        }

        if (inputIsMin) {
            text = limitMinText(rawValue);
            minInput.setText(text);
            // Empty text from the limit check means the value was rejected or absent, so null is
            // stored to keep the model in step with the field.
            if (text == null || text.length() < 1) {
                rawValue = null;
            }
            pidsModel.setUserMin(pidDetails, rawValue);
            // Integer.MAX_VALUE is the usual starting point for a running minimum, since any int
            // sample compares as at most that.
            pidDetails.minSeen = Integer.MAX_VALUE;
        } else {
            text = limitMaxText(rawValue);
            maxInput.setText(text);
            if (text == null || text.length() < 1) {
                rawValue = null;
            }
            pidsModel.setUserMax(pidDetails, rawValue);
            // Integer.MIN_VALUE is the matching starting point for a running maximum.
            pidDetails.maxSeen = Integer.MIN_VALUE;
        }
    }

    void setMinMaxVisible(boolean visible) {
        // GONE also removes the rows from layout, so the table closes up instead of leaving blank
        // space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        pidDetailTable.findViewById(AppResources.ViewIds.header_min_max).setVisibility(visibility);
        pidDetailTable.findViewById(AppResources.ViewIds.divider_min_max).setVisibility(visibility);
        pidDetailTable.findViewById(AppResources.ViewIds.editor_min_max).setVisibility(visibility);
        pidDetailTable.findViewById(AppResources.ViewIds.divider_min_max2).setVisibility(visibility);
    }

    /**
     * Shows a dialog with only a label and an OK button, under the fragment tag "action".
     */
    void showMinLessMaxError() {
        FSGUIEvent actionEvent = new FSGUIEvent();
        actionEvent.mLabel = getResources().getString(AppResources.StringIds.message_min_less_max);
        actionEvent.mType = FSGUIEvent.F_TYPE_LABEL;
        actionEvent.mButtons = FSGUIEvent.F_BUTTON_OK;
        ActionDialogFragment d = ActionDialogFragment.newInstance(actionEvent, null, null);
        d.show(getFragmentManager(), "action");
    }

    /*
     * The system calls this when creating the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pidsModel = FSBaseActivity.getModelController().getPIDSModel();
        // PidDetails is an inner class of PidsModel, so it is created through this model instance.
        pidDetails = pidsModel.new PidDetails();
        Bundle args = getArguments();
        pidDetails.restoreState(args);
        isUpdateProfile = false;
        // Needs a non-null arguments bundle; containsKey would throw on null.
        if (args.containsKey("update_profile")) {
            isUpdateProfile = true;
        }
        // Loaded here because onCreateView builds the type rows from this list.
        pidTypes = pidsModel.getPidTypes(pidDetails);
        setHasOptionsMenu(true);
    }

    /*
     * The system calls this to create the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View navigationView = inflater.inflate(AppResources.LayoutIds.navi_pid_details, container, false);
        setupParentLink((TextView) navigationView.findViewById(AppResources.ViewIds.detail_navigation),
                navigationView.findViewById(AppResources.ViewIds.detail_separator));

        TextView header = (TextView) navigationView.findViewById(AppResources.ViewIds.name_description);
        header.setText(pidDetails.displayName(pidsModel.isAllModule()) + " - " +
                pidDetails.descr);
        // Assigned before buildTypeRows, whose refreshMinMax call writes to it.
        headerText = (TextView) navigationView.findViewById(AppResources.ViewIds.header3);

        minInput = (EditText) navigationView.findViewById(AppResources.ViewIds.min_input);
        minInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field commits the minimum, then hides the keyboard for it.
                if (!hasFocus) {
                    commitMinMax(true);
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(minInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        minInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done commits right away; returning false leaves the action unconsumed so
                // TextView's default handling still runs, and a later loss of focus commits the
                // same text again.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commitMinMax(true);
                }
                return false;
            }
        });

        maxInput = (EditText) navigationView.findViewById(AppResources.ViewIds.max_input);
        maxInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    commitMinMax(false);
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(maxInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        maxInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commitMinMax(false);
                }
                return false;
            }
        });

        TextView description = (TextView) navigationView.findViewById(AppResources.ViewIds.detailed_description);
        description.setText( AppUtils.buildStyledText(pidsModel.getHelp(pidDetails), 0));
        description.setMovementMethod(LinkMovementMethod.getInstance());

        // Must follow the assignments of minInput, maxInput and headerText above, which the rows'
        // refreshMinMax calls use.
        buildTypeRows(inflater, container, navigationView);
        setupPrecisionSpinner(navigationView);
        setupDisplayTypeSpinner(navigationView);
        return navigationView;
    }

    void setupPrecisionSpinner(View rootView) {
        final Spinner precisionSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.precision_input);
        List<String> precisionLabels = new ArrayList<String>();
        precisionLabels.add(getResources().getString(AppResources.StringIds.label_auto));
        // Adds labels "0" to "4" after Auto, so list position p stands for precision p - 1 and
        // Auto stands for -1.
        for (int i = 0; i < 5; i++) {
            precisionLabels.add("" + i);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                AppResources.LayoutIds.spinner_item, precisionLabels);
        precisionSpinner.setAdapter(dataAdapter);
        // Stored precision 2 selects position 3, which is the label "2"; a stored -1 selects Auto.
        precisionSpinner.setSelection(pidsModel.getUserPrecision(pidDetails) + 1);
        precisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Spinner also calls this after the first layout, which writes the current
                // precision back unchanged.
                pidsModel.setUserPrecision(pidDetails, precisionSpinner.getSelectedItemPosition() - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    void setupDisplayTypeSpinner(View rootView) {
        final Spinner displayTypeSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.display_type_input);
        List<String> displayTypeLabels = new ArrayList<String>();
        displayTypeLabels.add(getResources().getString(AppResources.StringIds.label_auto));

        /* Only add special display types when the PID supports them. */
        if (pidsModel.isTypeSupported(pidDetails)) {
            displayTypeLabels.add(getResources().getString(AppResources.StringIds.label_text));
            displayTypeLabels.add(getResources().getString(AppResources.StringIds.label_dial));
            displayTypeLabels.add(getResources().getString(AppResources.StringIds.label_combo));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                AppResources.LayoutIds.spinner_item, displayTypeLabels);
        displayTypeSpinner.setAdapter(dataAdapter);
        displayTypeSpinner.setSelection(pidsModel.getDisplayType(pidDetails));
        displayTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                pidsModel.setDisplayType(pidDetails, displayTypeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void refresh() {
        // When the screen was opened with the update_profile argument, the profile of the model's
        // current module is updated before the parent refresh.
        if (isUpdateProfile) {
            pidsModel.updateProfile(pidsModel.currentModule);
        }
        super.refresh();
    }
}
