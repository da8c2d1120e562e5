/*
 * Keeps one model controller and one fragment factory in static fields, so every activity works on
 * the same model. Each activity registers itself with the controller in onResume and unregisters
 * in onPause, which makes the resumed screen the target of the model's events. onFragmentUpdate
 * then refreshes the fragment in the detail container if that fragment implements ModelListener.
 * showSection builds the fragment from FragmentFactory, passes its title in the "fragment_name"
 * argument and replaces the container contents. Resource errors and tips are built as FSGUIEvent
 * objects and shown through ActionDialogFragment under the tag "action".
 */
package com.norledor.forscancore;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;

/**
 * Base of the app's activities: holds the one model controller, shows the sections in the detail
 * container and takes the model's events for the screen that is in front.
 */
public class FSBaseActivity extends Activity implements FSModelController.EventCallbacks {

    public interface RefreshListener {
        void refresh();
    }

    /**
     * Static, so it outlives each activity; a subclass must assign it before initResources runs,
     * because that method calls it without a check.
     */
    protected static FSModelController modelController = null;
    protected static FragmentFactory fragmentFactory = null;
    public static boolean showParentLink = true;

    protected boolean twoPane = false;
    protected View listView = null;
    protected RefreshListener activeFragment = null;

    public static FSModelController getModelController() {
        return modelController;
    }

    /**
     * Null when no controller exists, or when no activity is resumed, since onPause clears the
     * controller's current activity.
     */
    public static FSBaseActivity getInstance() {
        return modelController != null ? modelController.getCurrentActivity() : null;
    }

    /**
     * Only one listener is held; registering another replaces the first.
     */
    public void registerRefreshListener(RefreshListener listener) {
        activeFragment = listener;
    }

    /**
     * Compares by identity, so a fragment that was already replaced cannot clear its successor's
     * registration.
     */
    public void unregisterRefreshListener(RefreshListener listener) {
        if (activeFragment == listener)
            activeFragment = null;
    }

    /**
     * Puts the fragment of section id into the detail container; clearStack drops the sub-pages
     * opened from the previous section.
     */
    public void showSection(long id, boolean clearStack) {
        // Created lazily on the first section shown and then shared by all activities.
        if (fragmentFactory == null)
            fragmentFactory = new FragmentFactory();
        Fragment fragment = fragmentFactory.createFragment(id);
        String[] names = getResources().getStringArray(AppResources.ArrayIds.section_names_array);
        Bundle args = new Bundle();
        // Ids outside the names array, such as -1 or an id equal to its length, fall back to the
        // generic detail title; the long is cast to int only after the range check.
        args.putString("fragment_name", id >= 0 && id < names.length ? names[(int) id] : getString(AppResources.StringIds.title_main_detail));
        fragment.setArguments(args);
        FragmentManager fm = getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE removes every back stack entry; the replace
        // below is not added to the back stack.
        if (clearStack)
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(AppResources.ViewIds.main_detail_container, fragment).commit();
    }

    protected int initResources() {
        // Returns the controller's code, 1 when the resource file of the chosen language is
        // readable and -2 otherwise; the call also stores the application context in the
        // controller.
        return modelController.checkResources(getFilesDir().getAbsolutePath(), getApplicationContext());
    }

    protected void showResourceError(int code) {
        FSGUIEvent event = new FSGUIEvent();
        // The code is appended right after the message text, so -2 shows as the message followed
        // by -2.
        event.mLabel = getString(AppResources.StringIds.message_unable_to_initialize) + code;
        event.mType = FSGUIEvent.F_TYPE_LABEL;
        event.mButtons = FSGUIEvent.F_BUTTON_OK;
        ActionDialogFragment.newInstance(event, null, null).show(getFragmentManager(), "action");
    }

    protected void prepareProgress() {
        getActionBar().setSubtitle(getString(AppResources.StringIds.message_loading_data));
    }

    /**
     * Shows the connection progress the core reports; 100 or more ends it.
     */
    public void showProgress(int progress) {
        // Values below 100 show the indeterminate spinner and a subtitle such as the loading
        // message plus " 42%"; 100 or more hides both by setting a null subtitle.
        setProgressBarIndeterminateVisibility(progress < 100);
        getActionBar().setSubtitle(progress < 100 ? getString(AppResources.StringIds.message_loading_data) + " " + progress + "%" : null);
    }

    /**
     * Called when a connection completes
     */
    public void autoConnectIfNeeded() {
    }

    public void callTip(long id) {
        FSGUIEvent event = new FSGUIEvent();
        event.mLabel = getString(AppResources.StringIds.subsection_name_description);
        // The id is narrowed to int for the core, and the returned text is shown as formatted
        // text.
        event.mText = modelController.loadResourceFromCore((int) id);
        event.mType = FSGUIEvent.F_TYPE_TEXT_FORMATTED;
        event.mButtons = FSGUIEvent.F_BUTTON_OK;
        ActionDialogFragment.newInstance(event, null, null).show(getFragmentManager(), "action");
    }

    /**
     * The section shown in the detail container, when it listens to the model
     */
    public FSModelController.ModelListener getModelListener() {
        Fragment fragment = getFragmentManager().findFragmentById(AppResources.ViewIds.main_detail_container);
        // Null when the container is empty or holds a fragment that does not implement
        // ModelListener.
        return fragment instanceof FSModelController.ModelListener ? (FSModelController.ModelListener) fragment : null;
    }

    @Override
    public void onFragmentUpdate(String name) {
        FSModelController.ModelListener listener = getModelListener();
        if (listener != null)
            listener.refresh();
    }

    @Override
    public void onBusyChanged(boolean busy) {
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // The registered listener is refreshed before back navigation pops or finishes, while it
        // is still the registered one.
        if (activeFragment != null)
            activeFragment.refresh();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because the static controller may not be assigned yet.
        if (modelController != null)
            modelController.attachActivity(this);
    }

    @Override
    protected void onPause() {
        // The controller detaches only if this activity is still the current one, so an activity
        // that resumed first keeps its registration.
        if (modelController != null)
            modelController.detachActivity(this);
        super.onPause();
    }
}
