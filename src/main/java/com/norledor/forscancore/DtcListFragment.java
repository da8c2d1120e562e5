/*
 * Shows the DTCs grouped in an expandable list whose adapter wraps modelController.mDTCList, and
 * opens a DtcDetailFragment when an entry is tapped. The options menu can save or send the list as
 * a text file, clear it, read DTCs or reset them. Clear, read and reset are ignored while the
 * controller is busy or in PM mode. Save/send and clear open an ActionDialogFragment and act in
 * its result callback. The fileName field is set when the save menu is chosen and read later by
 * saveToDownloads, which may run only after the storage permission result arrives.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.norledor.forscancore.model.DtcExpandableListAdapter;
import com.norledor.forscancore.model.DtcItem;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class DtcListFragment extends Fragment
        implements ExpandableListView.OnChildClickListener, FSModelController.ModelListener {

    /**
     * Fetched from FSBaseActivity in onCreate unless already set.
     */
    protected FSModelController modelController = null;
    protected DtcExpandableListAdapter dtcAdapter = null;
    /**
     * Built when the save action is chosen and used by both the save and the send path.
     */
    String fileName;

    /**
     * Writes one block per complete DTC: a "===module DTC code===" header, the status text, and a
     * "===END module===" line followed by a blank line, because println adds a break after the
     * "\n". Entries with any null field are skipped.
     */
    private void writeDtcFile(String outFile) throws FileNotFoundException {
        PrintWriter out = new PrintWriter(outFile);
        for (ArrayList<DtcItem> item : modelController.mDTCList) {
            for (DtcItem dtc : item) {
                if (dtc != null && dtc.moduleId != null && dtc.dtcStatus != null && dtc.dtcCode != null) {
                    out.println("===" + dtc.moduleId + " DTC " + dtc.dtcCode + "===");
                    // The status is passed through cutTemplates with these three markers before it
                    // is written.
                    out.println(modelController.cutTemplates(dtc.dtcStatus, "%%h(", ")(", ")"));
                    out.println("===END " + dtc.moduleId + "===" + "\n");
                }
            }
        }
        // Closing flushes the buffered writer; without it the file may stay empty.
        out.close();
    }

    private void saveToDownloads() {
        String outFile;
        try {
            String state = Environment.getExternalStorageState();
            // When storage is not mounted, the thrown IOException lands in the catch below and
            // shows the failure toast.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                throw new IOException();
            }
            // The target is the public Downloads directory plus "/FORScan"; the directory is
            // ensured before fileName is appended, giving Downloads/FORScan/fileName.
            outFile = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/FORScan";
            AppUtils.ensureDirectory(outFile);
            outFile += "/" + fileName;
            writeDtcFile(outFile);
            CharSequence text = fileName + " " + getActivity().getString(AppResources.StringIds.message_saved_to_downloads);
            Toast.makeText(getActivity().getBaseContext(), text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getActivity().getBaseContext(), getActivity().getString(AppResources.StringIds.message_unable_to_save_file),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void refreshList() {
        // The adapter wraps the controller's list itself, so this redraw shows any change made to
        // mDTCList.
        dtcAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation with Yes and No buttons; only result 1 calls resetDTC(null) and then
     * redraws the list.
     */
    protected void showResetDialog() {
        FSGUIEvent event = new FSGUIEvent();
        event.mLabel = getResources().getString(AppResources.StringIds.message_dtc_reset_warning);
        event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED;
        event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;

        ActionDialogFragment dialog = ActionDialogFragment.newInstance(event, "DTC_RESET_WARNING_CALLBACK",
                new ActionDialogFragment.ResultCallback() {
                    @Override
                    public void onResult(int result, int index, int extra, String text) {
                        if (result == 1) {
                            modelController.resetDTC(null);
                            refreshList();
                        }
                    }
                });

        dialog.show(getFragmentManager(), "action");
    }

    protected void initAdapter() {
        dtcAdapter = new DtcExpandableListAdapter(getActivity(), modelController.mDTCList);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Replaces the detail container with the chosen DTC's description and puts it on the back
        // stack, so Back returns to this list.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace whatever is in the fragment container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        DtcDetailFragment newFragment = DtcDetailFragment.newInstance(groupPosition, childPosition);
        transaction.replace(AppResources.ViewIds.main_detail_container, newFragment);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (modelController == null)
            modelController = FSBaseActivity.getModelController();
        // Without this call, onCreateOptionsMenu would not be called and the menu would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.MenuIds.dtc_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutIds.dtc_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FSGUIEvent event;
        ActionDialogFragment.ResultCallback listener;
        String callbackTag;

        int id = item.getItemId();
        if (id == AppResources.ViewIds.action_save) {
            DateFormat df = new DateFormat();
            // The name is built from the current time when the action is chosen, so each save or
            // send gets its own file name.
            fileName = "DTC_" +
                    df.format("yyyy-MM-dd_kk.mm.ss", new Date()) + ".txt";
            event = new FSGUIEvent();
            event.mLabel = getResources().getString(AppResources.StringIds.label_choose_action);
            // A list dialog: item index 0 is Save and index 1 is Send, matching the index checks
            // in the callback.
            event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
            event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            ArrayList<String> items = new ArrayList<String>();
            items.add(getResources().getString(AppResources.StringIds.button_save));
            items.add(getResources().getString(AppResources.StringIds.button_send));
            event.mnItems = items.toArray(new String[items.size()]);
            callbackTag = "DTC_SAVE_MENU_CALLBACK";
            listener = new ActionDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int index, int extra, String text) {
                    if (result == 1) {
                        if (index == 0) {
                            // When the permission is not yet held, the save stops here; request
                            // code 1 matches the check in onRequestPermissionsResult, which saves
                            // once the permission is granted.
                            if (!AppUtils.requestStoragePermission(getActivity(), listFragment,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, 1))
                                return;
                            saveToDownloads();
                        } else if (index == 1) {
                            try {
                                // Sending writes the file into the app cache under "temp" and
                                // shares that path; any exception shows the unable-to-send toast.
                                String tempDir = getActivity().getCacheDir() + "/temp";
                                String outFile = tempDir + "/" + fileName;
                                writeDtcFile(outFile);
                                AppUtils.shareFile(getActivity(), null,
                                        getResources().getString(AppResources.StringIds.subject_dtc_list), null, outFile);
                            } catch (Exception e) {
                                Toast.makeText(getActivity().getBaseContext(),
                                        getActivity().getString(AppResources.StringIds.message_unable_to_send_file),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            };
        } else if (id == AppResources.ViewIds.action_clear) {
            // While busy or in PM mode, no dialog opens and the item is passed on to super.
            if (modelController.mbBusy || modelController.mbPM)
                return super.onOptionsItemSelected(item);
            event = new FSGUIEvent();
            event.mLabel = getResources().getString(AppResources.StringIds.message_clear_warning);
            event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED;
            event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
            callbackTag = "DTC_CLEAR_WARNING_CALLBACK";
            listener = new ActionDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int index, int extra, String text) {
                    if (result == 1) {
                        // Only the shared list is emptied here; unlike reset, no controller
                        // command is sent.
                        modelController.mDTCList.clear();
                        refreshList();
                    }
                }
            };
        } else if (id == AppResources.ViewIds.action_read_dtc) {
            if (modelController.mbBusy || modelController.mbPM)
                return super.onOptionsItemSelected(item);
            // Starts a read and redraws at once, then returns super's result instead of true.
            modelController.readDTC(null);
            refreshList();
            return super.onOptionsItemSelected(item);
        } else if (id == AppResources.ViewIds.action_reset_dtc) {
            if (modelController.mbBusy || modelController.mbPM)
                return super.onOptionsItemSelected(item);
            showResetDialog();
            return true;
        } else
            return super.onOptionsItemSelected(item);

        // Only the save and clear branches reach here, each having set event, callbackTag and
        // listener; every other branch has already returned.
        ActionDialogFragment dialog = ActionDialogFragment.newInstance(event, callbackTag, listener);

        dialog.show(getFragmentManager(), "action");

        return true;
    }

    /**
     * Gives the anonymous callback a reference to this fragment, since this inside the callback
     * means the callback.
     */
    final Fragment listFragment = this;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 with the first permission granted saves, using the fileName chosen
        // earlier in the menu.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            saveToDownloads();
    }

    @Override
    public void onResume() {
        getActivity().setTitle(AppResources.StringIds.section_name_dtc);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExpandableListView dtcList = (ExpandableListView) view.findViewById(AppResources.ViewIds.dtc_list);
        initAdapter();
        dtcList.setAdapter(dtcAdapter);
        // A null indicator hides the default expand/collapse arrow of the groups.
        dtcList.setGroupIndicator(null);
        dtcList.setOnChildClickListener(this);
    }

}
