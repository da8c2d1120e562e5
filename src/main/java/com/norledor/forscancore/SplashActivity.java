/*
 * Splash screen that does the slow startup work on a background AsyncTask and then opens the main
 * list. In the background it may switch Bluetooth on for a Bluetooth connection type and syncs the
 * asset data into the files directory. On first launch it prepares directories and creates the
 * model controller; otherwise it rechecks resources. Back on the UI thread, a result code of 1
 * continues and finishes the splash, and any other code shows a resource error.
 * createModelController and onLoadComplete can be overridden to change the controller type and the
 * screen that opens next.
 */
package com.norledor.forscancore;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.norledor.forscancore.model.FSModelController;

public class SplashActivity extends FSBaseActivity
{
    protected FSModelController createModelController()
    {
        return new FSModelController();
    }

    protected void onLoadComplete()
    {
        startActivity(new Intent(this, MainListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.splash_screen);

        new LoadTask().execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Starts at -1 so the error path is taken unless a branch below reports 1.
         */
        int resultCode = -1;

        @Override
        protected Void doInBackground(Void... params)
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (btAdapter != null)
            {
                // The default "10" is the first Bluetooth entry of the settings list, and a
                // non-numeric stored value would make parseInt throw.
                int adapter = Integer.parseInt(pref.getString(
                        "connection_preference_list", "10"));
                // connection types 5..11 are the Bluetooth ones
                if (adapter >= 5
                        && adapter <= 11)
                {
                    if (!btAdapter.isEnabled())
                    {
                        boolean prefBtOn = pref.getBoolean("bt_on_preference",
                                false);
                        if (prefBtOn)
                        {
                            // enable() only starts switching the radio on, and the task does not
                            // wait for it to finish.
                            btAdapter.enable();
                        }
                    }
                }
            }

            // Syncing runs on every start, before either branch, so resources for the selected
            // language are in place before they are initialised or checked.
            AppUtils.syncResourceData(getAssets(), "data",
                    getFilesDir().getAbsolutePath(), FSModelController.resourceLanguage(getApplicationContext()));
            
            if (modelController == null)
            {
                // The temp directory is created before it is cleared, so the clear always has a
                // directory to work on.
                AppUtils.ensureDirectory(getCacheDir() + "/temp");
                AppUtils.clearDirectory(getCacheDir() + "/temp");
                AppUtils.ensureDirectory(getFilesDir() + "/documents");

                modelController = createModelController();
                resultCode = initResources();
            }
            else
            {
                resultCode = modelController.checkResources(getFilesDir().getAbsolutePath(),
                        getApplicationContext());
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result)
        {
            super.onPostExecute(result);

            if (resultCode != 1)
            {
                showResourceError(resultCode);
            }
            else
            {
                onLoadComplete();
                // Finishing removes the splash from the back stack, so pressing back does not
                // return to it.
                finish();
            }
        }
    }
}
