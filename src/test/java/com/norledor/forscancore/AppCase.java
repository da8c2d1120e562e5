package com.norledor.forscancore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.norledor.forscancore.model.FSModelController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a vehicle file written for each test, a fresh start of the app, and the
 * user's taps on menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected ActivityController<MainListActivity> controller;
    protected MainListActivity main;

    protected String vehicleFile() {
        return "vin 1FTEW1EP3KFA00001\npid 05 1 120 120 60\npid 0C 2 3000 3000 10\npid 0D 1 80 80 30\npid 11 1 51 51 20\npid 2F 1 128 128 60\ndtc P0301 P0420\n";
    }

    @Before
    public void setUpVehicle() throws Exception {
        File vehicle = folder.newFile("vehicle.txt");
        Files.write(vehicle.toPath(), vehicleFile().getBytes());
        System.setProperty("obdsim.vehicle", vehicle.getPath());
        FSBaseActivity.modelController = null;
        FSBaseActivity.fragmentFactory = null;
        // each test's phone has new folders: FileProvider must not keep the last test's ones
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDownVehicle() {
        System.clearProperty("obdsim.vehicle");
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected FSModelController model() {
        return FSBaseActivity.getModelController();
    }

    protected MainListActivity launch() {
        controller = Host.launch();
        main = controller.get();
        Host.waitFor(() -> true);
        return main;
    }

    /** Starts the app in demo mode and connects through the action bar, keeping demo mode */
    protected MainListActivity connectDemo() {
        prefs().edit().putBoolean("demo_preference", true).commit();
        launch();
        clickMenu(main, AppResources.ViewIds.action_connect);
        clickDialog(main, AlertDialog.BUTTON_NEGATIVE);
        assertTrue("connected", Host.waitFor(() -> model().mbConnected));
        return main;
    }

    /** Starts monitoring the engine module's profile, as the live data screens do */
    protected void startMonitoring() {
        model().getPIDSModel().selectModule("PCM");
        model().getPIDSModel().startMonitoring();
        assertTrue(Host.waitFor(() -> model().mbPM));
    }

    protected static void clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.waitFor(() -> true);
    }

    protected static AlertDialog dialog(Activity activity) {
        Host.waitFor(() -> true);
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("action");
        return fragment == null ? null : (AlertDialog) ((DialogFragment) fragment).getDialog();
    }

    protected static void clickDialog(Activity activity, int button) {
        dialog(activity).getButton(button).performClick();
        Host.waitFor(() -> true);
    }

    protected static void clickDialogItem(Activity activity, int position) {
        shadowOf(dialog(activity)).clickOnItem(position);
        Host.waitFor(() -> true);
    }

    /** Opens a section the way a tap on the main list does, in the detail activity */
    protected DetailActivity openSection(long id) {
        if (model().mCurrentSection >= 0)
            controller.pause().resume();
        main.onSectionSelected(id);
        DetailActivity detail = Host.follow(DetailActivity.class).get();
        Host.waitFor(() -> true);
        return detail;
    }

    /** Taps the parent link in the header of a sub-page, which goes back to the page it came from */
    protected static void upToParent(Activity activity) {
        TextView header = shown(activity).getView().findViewById(AppResources.ViewIds.detail_navigation);
        ((Spanned) header.getText()).getSpans(0, header.length(), ClickableSpan.class)[0].onClick(header);
        Host.waitFor(() -> true);
    }

    /** A file the app saved in its folder of the Downloads */
    protected static File downloaded(String name) {
        File[] folders = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        return new File(folders[0], name);
    }

    protected static Fragment shown(Activity activity) {
        Host.waitFor(() -> true);
        return activity.getFragmentManager().findFragmentById(AppResources.ViewIds.main_detail_container);
    }
}
