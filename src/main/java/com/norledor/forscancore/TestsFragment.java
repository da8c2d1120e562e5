/*
 * Hosts the test screen: a progress bar and a TabHost whose tabs are backed by fragments, driven
 * by a test controller and the shared model controller. The tabs are two fixed entries plus one
 * for each entry of mACModelsList from index 2 on. The selected tab tag lives in
 * testController.mCurrentTab, so it survives view recreation. Controller updates arrive through
 * onControllerUpdated, where index 0 is the log, index 1 the progress controller and higher
 * indices the controllers that have tabs. The options menu starts, stops, saves and clears tests;
 * save and clear go through ActionDialogFragment callbacks. modelController and testController
 * must be set before the view is created.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norledor.forscancore.fragments.DtcFragment;
import com.norledor.forscancore.fragments.Refreshable;
import com.norledor.forscancore.fragments.TableFragment;
import com.norledor.forscancore.fragments.TabContentFactory;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACProgressModelController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestsFragment extends Fragment implements FSModelController.ModelListener {
    /**
     * Appended to each tab tag to form the fragment-manager tag.
     */
    protected String tagSuffix;
    /**
     * Built each time Save is chosen from the menu, and read later by the save and share paths.
     */
    String saveFileName;
    /**
     * The last shown tab fragment that implements Refreshable. It stays in place when the newly
     * shown fragment is not Refreshable.
     */
    protected Refreshable logFragment = null;
    protected TextView progressText;
    protected TabHost tabHost;
    protected int titleRes;
    protected ProgressBar progressBar;
    protected int testsLabelRes;
    protected FSModelController modelController = null;
    protected ATModelController testController = null;
    String saveFilePrefix;

    /**
     * Removed while rebuildTabs resets the tabs, so clearing and re-adding them does not trigger
     * switchTab.
     */
    TabHost.OnTabChangeListener tabListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tag) {
            switchTab(tag);
        }
    };

    //adds tab and its content
    private void addTab(LayoutInflater inflater, TabHost tabHost, String tag, int labelId, String label) {
        // The resource string is used only when no label is given and labelId is positive.
        // Controller tabs pass 0 and their own name, so they always show mName. The visible
        // fragment is added into realtabcontent by switchTab.
        TabHost.TabSpec tab = tabHost.newTabSpec(tag);
        tab.setIndicator((label == null || label.isEmpty()) && labelId > 0 ? getResources().getString(labelId) : label);
        tab.setContent(new TabContentFactory(getActivity().getBaseContext()));
        tabHost.addTab(tab);
    }

    //detaches current and selects another tab content
    private void switchTab(String tag) {
        FragmentManager fm = getFragmentManager();
        // The outgoing fragment is found by the tag still stored in mCurrentTab, so mCurrentTab is
        // updated only after the transaction is built.
        Fragment currentTabFragment = fm.findFragmentByTag(tagFor(testController.mCurrentTab));
        Fragment comingTabFragment = fm.findFragmentByTag(tagFor(tag));

        FragmentTransaction ft = fm.beginTransaction();

        if (currentTabFragment != null) ft.detach(currentTabFragment);
        // An existing fragment is detached and re-attached within one transaction; a missing one
        // is created. Unknown tags get no fragment, while mCurrentTab still changes.
        if (comingTabFragment != null) {
            ft.detach(comingTabFragment);
            ft.attach(comingTabFragment);
        } else {
            comingTabFragment = createTabFragment(tag);
            if (comingTabFragment != null)
                ft.add(AppResources.ViewIds.realtabcontent, comingTabFragment, tagFor(tag));
        }

        ft.commit();

        // Stored on the controller rather than on this fragment, so onCreateView can reselect it
        // after the view is recreated.
        testController.mCurrentTab = tag;
        if (comingTabFragment instanceof Refreshable) {
            logFragment = (Refreshable) comingTabFragment;
        }
    }

    private void saveToDownloads() {
        try {
            // Any state other than mounted is turned into an IOException. It then reaches the same
            // failure toast as errors from creating the folder or writing the file.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // Files go to a FORScan folder inside the public Downloads directory, named by
                // saveFileName.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/FORScan";
                AppUtils.ensureDirectory(path);

                path += "/" + saveFileName;
                testController.doSave(path);
                Toast.makeText(getActivity().getBaseContext(),
                        saveFileName + " " + getActivity().getString(AppResources.StringIds.message_saved_to_downloads), Toast.LENGTH_LONG).show();
            } else
                throw new IOException();
        } catch (Exception e) {
            Toast.makeText(getActivity().getBaseContext(),
                    getActivity().getString(AppResources.StringIds.message_unable_to_save_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For example, with the suffix "_x", the log tab's fragment tag is "tabLog_x".
     */
    protected String tagFor(String label) {
        return label + tagSuffix;
    }

    @Override
    public void refresh() {
        if (logFragment != null) logFragment.refresh();
    }

    public void addTabForController(int controllerIndex) {
        // Indices 0 and 1 (log and progress) never get a tab of their own here. Neither does a
        // null entry or a controller with an empty mTabName.
        if (controllerIndex < 2 || testController == null) return;

        ACBaseModelController ac = testController.mACModelsList.get(controllerIndex);
        if (ac != null && !ac.mTabName.isEmpty())
            addTab(getActivity().getLayoutInflater(), tabHost, ac.mTabName, 0, ac.mName);
    }

    /**
     * The bar's maximum is 1000 and the text divides by 10, so values are in tenths of a percent:
     * 537 shows as 53%. A value above iTotal is clamped to iTotal first.
     */
    public void updateProgress(int iCurrent, int iTotal) {
        if (iCurrent > iTotal) iCurrent = iTotal;
        progressBar.setProgress(iCurrent);
        progressBar.invalidate();
        progressText.setText(iCurrent / 10 + "%");
    }

    /**
     * Removes the fragment for atTagName, so it is created again when next shown. Then re-adds the
     * fixed and controller tabs and reselects mCurrentTab with the listener detached, so the
     * reselection does not call switchTab.
     */
    public void rebuildTabs(int controllerIndex, String atTagName) {
        if (controllerIndex < 2) return;

        tabHost.setOnTabChangedListener(null);

        //remove active AT tab fragment
        FragmentManager fm = getFragmentManager();
        Fragment activeTabFragment = fm.findFragmentByTag(tagFor(atTagName));

        if (activeTabFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(activeTabFragment);
            ft.commit();
        }

        tabHost.clearAllTabs();
        //recreate basic tabs
        addTab(getActivity().getLayoutInflater(), tabHost, "tabTests", testsLabelRes, null);
        addTab(getActivity().getLayoutInflater(), tabHost, "tabLog", AppResources.StringIds.section_name_log, null);

        for (int i = 0; i < testController.mACModelsList.size(); i++) {
            addTabForController(i); //adding current controller tab
        }

        Log.d("FSLITE_LOG_TAG", "sel tab " + testController.mCurrentTab);
        tabHost.setCurrentTabByTag(testController.mCurrentTab);

        tabHost.setOnTabChangedListener(tabListener);
    }

    /**
     * Index 0 maps to the log tab; index 1 has no tab, so the method returns. Higher indices use
     * the controller's mTabName. With idleReset, the TabHost selection moves and the listener does
     * any switch. Otherwise switchTab runs directly, and the TabHost selection stays where it is.
     */
    public void selectTab(int controllerIndex, boolean idleReset) {
        String id = "";

        if (controllerIndex == 0)
            id = "tabLog";
        else if (controllerIndex == 1)
            return;
        else {
            ACBaseModelController ac = testController.mACModelsList.get(controllerIndex);
            if (ac != null && !ac.mTabName.isEmpty())
                id = ac.mTabName;
            else
                return;
        }

        if (idleReset)
            tabHost.setCurrentTabByTag(id);
        else
            switchTab(id); //to call detach for the previous tab
    }

    /**
     * Maps the fixed tab tags, ignoring case, to new fragments. Any other tag, including a
     * controller tab name, yields null.
     */
    protected Fragment createTabFragment(String tag) {
        if (tag.equalsIgnoreCase("tabTests")) return new com.norledor.forscancore.fragments.TestsFragment();
        if (tag.equalsIgnoreCase("tabLog")) return new com.norledor.forscancore.fragments.LogFragment();
        if (tag.equalsIgnoreCase("tabDTC")) return new DtcFragment();
        if (tag.equalsIgnoreCase("tabTable")) return new TableFragment();

        return null;
    }

    /**
     * For the log and for controller tabs, logFragment is refreshed only when the update's tab is
     * the current one. The progress controller instead updates the bar, and only when its value
     * differs from the bar's.
     */
    public void onControllerUpdated(int controllerIndex) {
        String controllerTab = "";

        //determine if the event is for currently active AT and log is currently active
        if (controllerIndex == 0) {
            if (logFragment == null || testController == null || testController.mCurrentTab == null)
                return;
            controllerTab = "tabLog";
        } else if (controllerIndex == 1) {
            ACProgressModelController controller = (ACProgressModelController) testController.mACModelsList.get(controllerIndex);
            if (progressBar.getProgress() != controller.iCurrent)
                updateProgress(controller.iCurrent, controller.iTotal);
            return;
        } else {
            ACBaseModelController controller = testController.mACModelsList.get(controllerIndex);
            if (controller == null || controller.mTabName.isEmpty() || logFragment == null ||
                    testController == null || testController.mCurrentTab == null) return;
            controllerTab = controller.mTabName;
        }

        if (testController.mCurrentTab.equals(controllerTab)) logFragment.refresh();
    }

    /**
     * Returns true only when a test component was started. Without a connection it shows an
     * OK-only warning with no callback and returns false. Otherwise it needs a model controller
     * that is neither busy nor in PM mode, plus a selected group and child.
     */
    protected boolean startTest() {
        if (!modelController.mbConnected) {
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(AppResources.StringIds.message_pm_not_connected_warning);
            event.mType = FSGUIEvent.F_TYPE_LABEL;
            event.mButtons = FSGUIEvent.F_BUTTON_OK;

            ActionDialogFragment.newInstance(event, null, null).show(getFragmentManager(), "action");
            return false;
        }

        if (!modelController.mbBusy && !modelController.mbPM && testController != null &&
                testController.m_iGroupCurrent >= 0 && testController.m_iChildCurrent >= 0) {
            ATModelController.ATRecord cmpRecord =
                    testController.mATList.get(testController.m_iGroupCurrent).get(testController.m_iChildCurrent);
            if (cmpRecord == null)
                return false;

            // The busy and AT flags are set before the menu is invalidated. onCreateOptionsMenu
            // then hides Start, and shows Stop only if the record allows stopping. The log tab is
            // selected before the component starts.
            modelController.mbBusy = true;
            testController.mbAT = true;
            testController.mbATCanBeStopped = cmpRecord.enabled;

            invalidateMenu();
            selectTab(0, true);
            return testController.doStartComponent(cmpRecord);
        }

        return false;
    }

    /**
     * Reaches the activity through the model controller, and does nothing when there is no current
     * activity.
     */
    public void invalidateMenu() {
        FSBaseActivity currentActivity = FSBaseActivity.getModelController().getCurrentActivity();
        if (currentActivity != null) currentActivity.invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called on this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.MenuIds.tests_menu, menu);

        // While busy or in PM mode only Stop can appear, and only for a running AT that can be
        // stopped. When idle, Stop is hidden and Start needs a selected group and child.
        if (modelController.mbBusy || modelController.mbPM) {
            menu.findItem(AppResources.ViewIds.action_start).setVisible(false);
            if (!testController.mbAT || !testController.mbATCanBeStopped)
                menu.findItem(AppResources.ViewIds.action_stop).setVisible(false);
            menu.findItem(AppResources.ViewIds.action_save).setVisible(false);
            menu.findItem(AppResources.ViewIds.action_clear).setVisible(false);
        } else {
            if (testController == null || testController.m_iGroupCurrent < 0 || testController.m_iChildCurrent < 0) {
                menu.findItem(AppResources.ViewIds.action_start).setVisible(false);
            }

            menu.findItem(AppResources.ViewIds.action_stop).setVisible(false);

            if (testController.isSaveAvailable())
                menu.findItem(AppResources.ViewIds.action_save).setVisible(true);
            else
                menu.findItem(AppResources.ViewIds.action_save).setVisible(false);

            if (testController.isClearAvailable())
                menu.findItem(AppResources.ViewIds.action_clear).setVisible(true);
            else
                menu.findItem(AppResources.ViewIds.action_clear).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutIds.tests_tabs, container, false);

        progressBar = (ProgressBar) view.findViewById(AppResources.ViewIds.determinateBar);
        // Progress is counted on a 0 to 1000 scale; updateProgress turns it into a percentage.
        progressBar.setMax(1000);

        progressText = (TextView) view.findViewById(AppResources.ViewIds.progress_number);

        // The progress controller sits at index 1 of mACModelsList and seeds the bar. Index 0 is
        // given the log section name as its name.
        ACProgressModelController progressController = (ACProgressModelController) testController.mACModelsList.get(1);
        updateProgress(progressController.iCurrent, progressController.iTotal);

        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(false);

        //create basic tabs
        addTab(inflater, tabHost, "tabTests", testsLabelRes, null);
        addTab(inflater, tabHost, "tabLog", AppResources.StringIds.section_name_log, null);
        testController.mACModelsList.get(0).mName = getResources().getString(AppResources.StringIds.section_name_log);

        //then go with controllers that are currently active
        for (int i = 0; i < testController.mACModelsList.size(); i++) {
            addTabForController(i); //adding current controller tab
        }

        //select current tab
        String defaultTab = "tabTests";
        if (testController != null && testController.mCurrentTab != null) {
            defaultTab = testController.mCurrentTab; //mCurrentTab contains information about previously active tab
        }

        // The listener is attached only after this, so switchTab runs once, explicitly, to add or
        // attach the fragment for the first tab.
        tabHost.setCurrentTabByTag(defaultTab);
        switchTab(defaultTab);

        tabHost.setOnTabChangedListener(tabListener);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        ActionDialogFragment.ResultCallback fragmentCallback;
        String fragmentCallbackTag = "";
        FSGUIEvent event;

        if (id == AppResources.ViewIds.action_start) {
            if (startTest()) return true;
            else return super.onOptionsItemSelected(item);
        }

        if (id == AppResources.ViewIds.action_stop) {
            if (testController.mbAT) {
                testController.doStopComponent();
            }
            return true;
        }

        if (id == AppResources.ViewIds.action_save) {
            if (testController.isSaveAvailable()) {
                DateFormat timeFormat = new DateFormat();
                // The file name is saveFilePrefix, then the current time in this pattern, then
                // .txt.
                CharSequence curTime = timeFormat.format("yyyy-MM-dd_kk.mm.ss", new Date());
                saveFileName = saveFilePrefix + curTime + ".txt";

                event = new FSGUIEvent();
                event.mLabel = getResources().getString(AppResources.StringIds.label_choose_action);
                // FB_REQUIRED makes the dialog report the chosen row. Cancel reports action 0,
                // which the callback ignores.
                event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
                event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;

                List<String> items = new ArrayList<>();
                items.add(getResources().getString(AppResources.StringIds.button_save));
                items.add(getResources().getString(AppResources.StringIds.button_send));
                event.mnItems = items.toArray(new String[items.size()]);

                // Row 0 saves to Downloads after the storage permission check. When that check
                // returns false, the save is left to onRequestPermissionsResult with request code
                // 1. Row 1 writes to a temp folder in the cache directory and shares that file,
                // showing a toast on any failure.
                fragmentCallback = new ActionDialogFragment.ResultCallback() {
                    public void onResult(int action, int which, int extra, String value) {
                        if (action == 1)
                            if (which == 0) {
                                if (!AppUtils.requestStoragePermission(getActivity(), TestsFragment.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 1))
                                    return;

                                saveToDownloads();
                            } else if (which == 1) {
                                try {
                                    String path = getActivity().getCacheDir() + "/temp/" + saveFileName;
                                    testController.doSave(path);
                                    AppUtils.shareFile(getActivity(), null, getResources().getString(AppResources.StringIds.subject_test_results), null, path);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity().getBaseContext(),
                                            getActivity().getString(AppResources.StringIds.message_unable_to_send_file), Toast.LENGTH_LONG).show();
                                }
                            }
                    }
                };
                // A fixed tag means reopening the menu replaces the previous callback instead of
                // adding another map entry.
                fragmentCallbackTag = "LOG_SAVE_MENU_CALLBACK";
            } else return super.onOptionsItemSelected(item);
        } else if (id == AppResources.ViewIds.action_clear) {
            if (testController.isClearAvailable()) {
                event = new FSGUIEvent();
                event.mLabel = getResources().getString(AppResources.StringIds.message_clear_warning);
                event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED;
                // Only Yes reports action 1 and clears the results; No reports 0 and does nothing.
                event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;

                fragmentCallback = new ActionDialogFragment.ResultCallback() {
                    public void onResult(int action, int which, int extra, String value) {
                        if (action == 1) {
                            testController.doClear();
                            invalidateMenu();
                            refresh();
                        }
                    }
                };
                fragmentCallbackTag = "AC_CLEAR_WARNING_CALLBACK";
            } else return super.onOptionsItemSelected(item);
        } else return super.onOptionsItemSelected(item);

        // Reached only for save or clear, once the event, callback and tag are all set.
        ActionDialogFragment.newInstance(event, fragmentCallbackTag, fragmentCallback).show(getFragmentManager(), "action");
        return true;
    }

    @Override
    public void onPause() {
        // Detaching here matches attaching in onResume, so the two calls bracket the resumed
        // state.
        if (testController != null)
            testController.detachFragment(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the storage request made from the save dialog; a grant carries on
        // with the save.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            saveToDownloads();
    }

    @Override
    public void onResume() {
        getActivity().setTitle(titleRes);
        if (testController != null)
            testController.attachFragment(this);

        super.onResume();
    }
}
