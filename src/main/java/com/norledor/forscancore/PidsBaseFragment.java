/*
 * Shared logic for live-data screens that show PID values in a grid. The class listens to
 * PidsModel and the model controller, and drives a playback pane over the model's recorded buffer:
 * a time label, a seek slider, and step buttons that repeat while held. The buffer position lives
 * in pidsModel.buffer.lastLineTime; the slider, the step methods and applyBufferAt all read or
 * write that one value. restoreState runs from onViewCreated and refresh. It picks and stores the
 * module, then copies the buffer position into cached slider and time fields that the views pick
 * up once they exist. Pinch and menu zoom change a stored scale level from 1 to 5 and re-show the
 * current section. Options-menu actions start or stop monitoring, open the profile, and save,
 * share or load recordings behind storage-permission checks.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.PidsModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *  PIDs live data base fragment
 *
 *  Contains shared logic for live data views 
 *
 */
abstract public class PidsBaseFragment extends ModelFragment 
    implements FSModelController.ModelListener, PidsModel.PidListener {
    
    /**
     * Assigned in restoreState from the model controller, so it stays null until a controller
     * exists; onPause and onResume check for null before using it.
     */
    protected PidsModel pidsModel; 
              
    private final int maxLimit = 100;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Set for the current scale level in onScaleBegin, and used by onScale to clamp the live pinch
     * factor.
     */
    private float minScale;
    private float maxScale;
    
    /**
     * Grid scale level, kept between 1 and 5 by changeZoomLevel and read from
     * "pid_scale_preference" (default 2) in onCreate.
     */
    protected int pidScale;
    
    /**
     * Text shown in the time label when the buffer holds no lines.
     */
    private final String emptyTime = "0.00/0.00 s";
       
    /**
     * These three views stay null until onViewCreated finds them, so each setter checks for null
     * and caches its value in a field for later.
     */
    private TextView timeView = null;
    private SeekBar progressSlider = null;
    private LinearLayout playPane = null;   
    
    /**
     * The last toast shown is kept so that showToast can cancel it before showing the next one,
     * which stops messages from queuing.
     */
    Toast toast = null; 
    
    /**
     * Cached label text, written to timeView when the view is created.
     */
    String timeText = emptyTime;
    
    /**
     * Cached slider range and position, so setSliderPosition can be called before the SeekBar
     * exists; onViewCreated applies them.
     */
    int sliderMax = 0;
    int sliderProgress = 0;
    
    /**
     * Set to 1 on finger down while monitoring, and cleared by a scroll or the start of a pinch.
     * On finger up the action bar is toggled only if the value is still set, so only a plain tap
     * toggles it.
     */
    int touchHold = 0;
    
    /**
     * Follows the action bar's visibility through setActionBarVisible; the tap toggle and onResume
     * both read it.
     */
    protected boolean paneVisible = true;
    
    /**
     * setZoom scales this view directly, so it must be assigned before a pinch gesture arrives.
     */
    GridView gridView = null;
    
    /**
     * 
     * Pass grid touches to gesture detectors and toggle action bar
     * 
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see every event. The scale detector's onScaleBegin and the gesture
            // detector's onScroll clear touchHold before the matching ACTION_UP is handled.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            // A tap toggles the action bar only during monitoring (mbPM). At other times the bar
            // is always shown, and the menu starts monitoring.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (modelController.mbPM) {
                    touchHold = 1;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (modelController.mbPM) {
                    if (touchHold > 0) {
                        setActionBarVisible(!paneVisible);
                        touchHold = 0;
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the grid still does its own
            // scrolling and item handling.
            return false;
        }
    };
    
  
    /**
     * 
     * @param pos
     * 
     * Set play pane progress slider positions
     * 
     */
    private void setSliderPosition (long pos) {
        
        // The slider range runs from 0 to the last buffer index. For example, a buffer of 250
        // lines gives a maximum of 249, which matches the clamp in stepForward.
        sliderMax = (int)pidsModel.buffer.getBufferSize() - 1;
        
        sliderProgress = (int)pos;

        if (progressSlider != null) {
            progressSlider.setMax(sliderMax);
            progressSlider.setProgress(sliderProgress);
        }       
    }

    /**
     * 
     * @param button
     * @param backward
     * @param steps
     * 
     * Reaguest for hold button steps repeater
     * 
     */
    private void bindStepButton(ImageButton button, final boolean backward, final int steps) {
        if (button != null) {
            button.setOnTouchListener(new View.OnTouchListener() {
                // Non-null only while the button is held. It also marks a repeat in progress, so a
                // second ACTION_DOWN before release does not start a second repeater.
                private Handler handler;
                
                
                Runnable repeatRunnable = new Runnable() {                    
                    @Override
                    public void run() {
                        if (backward) {
                            stepBack(steps);
                        } else {
                            stepForward(steps);
                        }
                        // The runnable reposts itself every 100 ms and keeps stepping until
                        // removeCallbacks runs on release or cancel.
                        handler.postDelayed(this, 100);                        
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On press, one step is taken at once and repeating starts after 500 ms. A
                    // quick tap therefore moves exactly one step.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (backward) {
                            stepBack(steps);
                        } else {
                            stepForward(steps);                                
                        }
                        if (handler != null) {
                            return true;
                        }
                        handler = new Handler();
                        handler.postDelayed(repeatRunnable, 500);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (handler == null) {
                            return true;
                        }
                        // Release or cancel stops the repeat and clears the handler, so the next
                        // press starts a fresh 500 ms delay.
                        handler.removeCallbacks(repeatRunnable);
                        handler = null;
                    }
                    // Returning false lets the button keep its normal pressed-state feedback.
                    return false;
                }
            });
        }
    }
   
    /**
     * 
     * @param timeText
     * 
     */
    public void setTimeText(String timeText) {
        // The field is always updated, even to null, but a null value is never pushed to the view,
        // so the label keeps its previous text.
        this.timeText = timeText; 
        if (timeView != null) {
            if (timeText != null) {
                timeView.setText(timeText);
            }
        }   
    }   
    
    /**
     * 
     * @param vis
     * 
     * Set play panel visibility
     * 
     */
    private void setPlayPaneVisible(boolean vis) {
        if (playPane != null) {
            // When hidden, the pane's height is set to 0 as well as being made INVISIBLE, so it
            // takes no space. When visible, its height is 88 dp converted to pixels for the
            // current screen density.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playPane.getLayoutParams();
            if (vis) {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, 
                        playPane.getResources().getDisplayMetrics());
            } else {
                params.height = 0;    
            }
            playPane.setLayoutParams(params);
            if (vis) {
                playPane.setVisibility(View.VISIBLE);
            } else {
                playPane.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * 
     * @param ext - extension
     * @return
     * 
     * Generate file name based on date/time
     * 
     */
    private String buildFileName(String ext) {
       
        // The pattern uses kk (hours 1 to 24) and dots instead of colons. ext is appended as
        // given; saveLiveData passes an empty string because it adds .fsl or .csv itself after the
        // user edits the name.
        DateFormat format = new DateFormat(); 
        
        return "LiveData_" + format.format("yyyy-MM-dd_kk.mm.ss", new Date()) + ext;       
    }
    
    /**
     * 
     * @param csv
     * 
     * Save live data as FSL or CSV
     * 
     */
    private void saveLiveData(final boolean csv) {
        
        // The target folder sits under the public Downloads directory and is created first, so
        // that both the FSL copy and the CSV export can write into it.
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + 
                "/FORScan";
        AppUtils.ensureDirectory(dir);
        
        FSGUIEvent event = new FSGUIEvent();
        event.mLabel = getResources().getString(R.string.label_save_live_data);
        event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_INPUT;
        // The generated name, without extension, is offered as the editable default in the input
        // dialog.
        event.mText = buildFileName("");
        event.mButtons = FSGUIEvent.F_BUTTON_OK | FSGUIEvent.F_BUTTON_CANCEL;
        
        ActionDialogFragment.newInstance(event, "PIDS_BASE_SAVE_FSL", new ActionDialogFragment.ResultCallback() {                
            @Override
            public void onResult(int result, int index, int extra, String text) {
                
                // A result of 1 is treated as confirmation. A cancel, or a null or empty name,
                // writes nothing and shows no toast.
                if (result == 1 &&
                        text != null && !text.isEmpty()) {
                    
                    int status;
                    
                    if (!csv) {
                        // FSL goes through the controller's copy and CSV through the model's
                        // export. In both cases a status of 1 counts as success and any other
                        // value shows the failure toast.
                        status = modelController.copyDefaultFSLCore(dir + 
                                "/" + text + ".fsl");
                        
                    } else {
                        status = pidsModel.exportCsv(dir + "/" + text + ".csv");    
                    }                   
                    
                    Context context = getActivity().getBaseContext();
                    String toastMessage;
                                        
                    if (status == 1) {
                        toastMessage = text + " " + 
                                getActivity().getString(R.string.message_saved_to_downloads);
                    } else {
                        toastMessage = getActivity().getString(R.string.message_unable_to_save_file);    
                    }
                    
                    Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();   
                }
            }
        }).show(getFragmentManager(), "action");
    }
    
    /**
     * 
     * Show profile fragment and update profile
     * 
     */
    private void showProfileFragment() {
        
        // The buffer is reloaded before the profile screen opens.
        pidsModel.reloadBuffer();
        
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        PidsProfileFragment fragment = new PidsProfileFragment(); 
        
        Bundle args = new Bundle();       
        args.putString("fragment_name", 
                getResources().getString(R.string.subsection_name_profile_pid));
        
        // The current subsection name is passed on as parent_fragment_name.
        args.putString("parent_fragment_name", subsectionName);        
        fragment.setArguments(args); 
        
        transaction.replace(R.id.main_detail_container, fragment); 
        // Added to the back stack so that Back returns to this fragment.
        transaction.addToBackStack(null);
        transaction.commit();        
    }
    
    /**     
     * restoreState
     * 
     */
    private void restoreState() {
  
        // With no controller, nothing is restored and pidsModel keeps its previous value, which
        // may be null.
        if (FSBaseActivity.getModelController() == null) {
            return;
        }
        
        pidsModel = FSBaseActivity.getModelController().getPIDSModel();

        SharedPreferences sharedPrefs = modelController.getSharedPreferences();
        
        // A module is selected only when the controller has a PCM entry. With no current module,
        // the last saved name is tried first, with the PCM name as the preference default. If
        // selectModule returns -1 for that name, it falls back to the PCM.
        if (FSBaseActivity.getModelController().mModulePCM != null) {
         
            // no module selected yet            
            if (pidsModel.currentModule == null) {
                
                // trying preferencial
                String defaultVal = FSBaseActivity.getModelController().mModulePCM.name;
                String moduleName = sharedPrefs.getString("last_module_preference", defaultVal);
                if (pidsModel.selectModule(moduleName) == -1) {
                    // otherwise set PCM
                    pidsModel.selectModule(FSBaseActivity.getModelController().mModulePCM.name);
                }                                                 
            } else {
                // An existing selection is applied again through selectModule, the same path as a
                // first selection.
                pidsModel.selectModule(pidsModel.currentModule.name);
            }
            
            pidsModel.setUnsetTypes();           
        }
                
        // change preferencial module
        
        if (pidsModel.currentModule != null) {         
            // The chosen module is stored so the next restore prefers it. commit writes
            // synchronously.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("last_module_preference", pidsModel.currentModule.name);
            editor.commit();        
         
        }
        
        // With data present, the slider moves to lastLineTime. If getBufferTime returns null, the
        // method returns with the slider moved but the label unchanged.
        if (pidsModel.buffer.getBufferSize() > 0) {
            setSliderPosition(pidsModel.buffer.lastLineTime);
            String timeStr = pidsModel.buffer.getBufferTime(pidsModel.buffer.lastLineTime);
            if (timeStr == null) { 
                return;
            }
            setTimeText(timeStr);
        } else {
            // An empty buffer resets the position to 0 and shows emptyTime.
            setSliderPosition(0);
            setTimeText(emptyTime);
        }
    }
    
    @Override
    public void refresh() {
        restoreState();
    }
    
    protected void setZoom(float factor) {
        // Only the view's drawing scale changes, around its pivot, as a live preview. The real
        // layout change happens in changeZoomLevel, and a factor of 1.0 undoes the preview.
        gridView.setScaleX(factor);
        gridView.setScaleY(factor);         
    }   
    
    /**
     * 
     * @param s
     * 
     * Show message toast
     * 
     */
    void showToast(String s) {
    
        if (toast != null) {
            toast.cancel();
        }
        
        // Shown at the top of the screen.
        toast = Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
        
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }    
        
    /**
     * 
     * @param step
     * 
     * Is called repeatedly for hold repeater
     * 
     */
    void stepBack(int step) {
        
        if (pidsModel.buffer.getBufferSize() == 0) {
            return;
        }
        
        // Steps back with a floor of 0. For example, lastLineTime 15 with step 10 gives 5, and
        // lastLineTime 3 with step 10 gives 0.
        pidsModel.buffer.lastLineTime = step < pidsModel.buffer.lastLineTime ? pidsModel.buffer.lastLineTime - step : 0; 
       
        if (progressSlider != null) {           
            // setProgress from code reports fromUser as false, so the slider listener does not
            // apply the buffer again; applyBufferAt is called here once.
            progressSlider.setProgress((int) pidsModel.buffer.lastLineTime);
        }              
        pidsModel.applyBufferAt(pidsModel.buffer.lastLineTime);     
    }
    
    /**
     * 
     * @param step
     * 
     * Is called repeatedly for hold repeater
     * 
     */
    void stepForward(int step) {
        
        if (pidsModel.buffer.getBufferSize() == 0) {
            return;
        }
        
        // Steps forward with a ceiling of the last index. For example, with a buffer of 100 lines,
        // lastLineTime 95 and step 10 gives 99 instead of 105.
        pidsModel.buffer.lastLineTime = step + pidsModel.buffer.lastLineTime >= pidsModel.buffer.getBufferSize() ? 
                pidsModel.buffer.getBufferSize() - 1 : pidsModel.buffer.lastLineTime + step; 
             
        if (progressSlider != null) {   
            progressSlider.setProgress((int) pidsModel.buffer.lastLineTime);
        }
        pidsModel.applyBufferAt(pidsModel.buffer.lastLineTime);        
    }
    
    /**
     * 
     * @param entry
     * 
     * Show PID details fragment
     * 
     */
    void showPidDetails(PidsModel.PidDetails entry) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        PidDetailFragment fragment = new PidDetailFragment();
        
        Bundle args = new Bundle();
        args.putString("fragment_name", 
                getResources().getString(R.string.subsection_name_pid_details));
        args.putString("parent_fragment_name", subsectionName);
        // The entry writes its own fields into the arguments, which the detail fragment receives.
        entry.saveState(args);
        // The detail fragment also receives "update_profile" set to "1".
        args.putString("update_profile", "1");
        fragment.setArguments(args);
        
        transaction.replace(R.id.main_detail_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
    
    /**
     * 
     * @param vis
     * 
     * Set action bar visibility
     * 
     */
    protected void setActionBarVisible(boolean vis) {
        // The activity's action bar is used without a null check.
        ActionBar actionBar = getActivity().getActionBar();
        if (vis) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
        paneVisible = vis;
    }    
    
    @Override
    public void onMessage(String message) {
        // Text messages from the model go into the playback time label.
        setTimeText(message);
    }

    @Override
    public void onFinished() {
        // A finished run is handled like a ready model: the time, slider, pane and action bar are
        // synced again.
        onModelReady();
    }

    /**
     * 
     * Is called from model controller
     * when the model is ready
     * 
     */
    @Override
    public void onModelReady() {
     
        // The time and slider are synced only when the buffer has lines. After that, the play pane
        // follows the stored preference and the action bar is always shown again.
        if (pidsModel.buffer.getBufferSize() > 0) {
            String timeStr = pidsModel.buffer.getBufferTime(pidsModel.buffer.lastLineTime);
            if (timeStr != null) {
                setTimeText(timeStr);
            }   
            setSliderPosition(pidsModel.buffer.lastLineTime);
        }
        
        SharedPreferences sharedPrefs = modelController.getSharedPreferences();
        boolean vis = sharedPrefs.getBoolean("show_play_pane", true);        
        setPlayPaneVisible(vis);        
        setActionBarVisible(true);
    }

    /**
     * 
     * PidsModel data callback
     * 
     */
    @Override
    public void onPidValue(int index, int value, long timestamp, boolean isValid, boolean batchMode) {
      
    }        
    
    /**
     * 
     * @return
     * 
     * Start PM 
     * 
     */
    boolean startPm() {                
        // Checks run in order. Not connected shows an info dialog. Busy or already monitoring, or
        // isReady returning false, all return false with no dialog. A false result sends
        // onOptionsItemSelected to super.
        if (!modelController.mbConnected) {
           
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(R.string.message_pm_not_connected_warning);
            event.mType = FSGUIEvent.F_TYPE_LABEL;
            event.mButtons = FSGUIEvent.F_BUTTON_OK;
        
            ActionDialogFragment.newInstance(event,  null, null)
            .show(getFragmentManager(), "action");
            
            return false;            
        }
        
        if (modelController.mbBusy || modelController.mbPM) {
            return false;
        }
        
        if (!isReady()) {
            return false;
        }
        
        // check if previous data exists
        
        if (pidsModel.isBufferLoaded()) {
            pidsModel.reloadBuffer();
            refresh();
        }
        
        // With no PIDs in the profile, monitoring does not start. The user is asked whether to
        // open the profile editor, and the method returns false.
        if (pidsModel.profilePids.isEmpty()) {  
       
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(R.string.message_start_pm_warning);
            event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED;
            event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
            
            ActionDialogFragment.newInstance(event,  "START_PM_WARNING_CALLBACK", 
                    new ActionDialogFragment.ResultCallback() {                
                @Override
                public void onResult(int result, int index, int extra, String text) {
                    // A result of 1 (Yes) opens the profile screen so PIDs can be chosen.
                    if (result == 1) {
                        showProfileFragment();
                    }
                }
            }).show(getFragmentManager(), "action");
        
        } else {            
            // During monitoring, the pane and the action bar are hidden to give the grid the full
            // screen; a tap brings the bar back.
            setPlayPaneVisible(false);
            setActionBarVisible(false);
            pidsModel.startMonitoring();
            return true;
        }
        
        return false;        
    }
    
    /**
     * 
     * @return
     * 
     * Handle some activity readiness
     * when it is requested 
     * by user action
     * 
     */
    protected boolean isReady() {
        // Returns true here, so startPm proceeds unless a subclass overrides this check.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
                
        // Without a controller, setup stops here, so the menu is not enabled and neither gesture
        // detector is created.
        if (modelController == null) {
            return;
        }
        
        setHasOptionsMenu (true);
        
        SharedPreferences preferences = modelController.getSharedPreferences();
        // The stored level sets both the grid scale and the pinch limits used in onScaleBegin.
        pidScale = preferences.getInt("pid_scale_preference", 2);
        
        scaleDetector = new ScaleGestureDetector(getActivity().getBaseContext(), 
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The cumulative factor is clamped to the current level's range and applied as a
                // preview.
                float scaleFactor = detector.getScaleFactor();
                
                if (scaleFactor > maxScale) {
                    scaleFactor = maxScale;
                } else if (scaleFactor < minScale) {
                    scaleFactor = minScale;
                }
                
                setZoom(scaleFactor);
                
                // Returning false tells the detector not to accept the step, so getScaleFactor
                // stays relative to the start of the gesture rather than to the previous event.
                return false;
            } 
            
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {               
                // Starting a pinch cancels any pending tap toggle.
                touchHold = 0;

                minScale = 1.0f;
                maxScale = 1.0f;
                
                // Limits depend on the level. Level 1 can only enlarge the preview (up to 4.026),
                // level 5 can only shrink it (down to 0.248), and levels 2 to 4 allow both. Any
                // other value leaves both limits at 1.0, so there is no preview.
                if (pidScale == 1) {                         
                    maxScale = 4.026f;
                } else if (pidScale == 2) { 
                    maxScale = 3.0192f; 
                    minScale = 0.75f;
                    
                } else if (pidScale == 3) {
                    maxScale = 2.0f;  
                    minScale = 0.497f;    
                    
                } else if (pidScale == 4) {
                    maxScale = 1.51f;
                    minScale = 0.375f;    
                    
                } else if (pidScale == 5) {
                    minScale = 0.248f;
                } else {
                    return true;
                }
                                
                return true;
            }
            
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The final factor becomes a level change. For example, 0.5 gives -2, 0.7 gives
                // -1, 2.0 gives +2 and 3.5 gives +4. Factors from 0.83 to 1.20 count as no zoom
                // and reset the preview to 1.0.
                double scaleFactor = detector.getScaleFactor();                
                if (scaleFactor < 0.28) {                   
                    changeZoomLevel(-4);
                } else if (scaleFactor >= 0.28 && scaleFactor < 0.40) {
                    changeZoomLevel(-3);
                } else if (scaleFactor >= 0.40 && scaleFactor < 0.60) {
                    changeZoomLevel(-2);
                } else if (scaleFactor >= 0.60 && scaleFactor < 0.83) {
                    changeZoomLevel(-1);
                } else if (scaleFactor > 1.20 && scaleFactor <= 1.90) {
                    changeZoomLevel(1);
                } else if (scaleFactor > 1.90 && scaleFactor <= 2.50) {
                    changeZoomLevel(2);
                } else if (scaleFactor > 2.50 && scaleFactor <= 3.10) {
                    changeZoomLevel(3);
                } else if (scaleFactor > 3.10) {
                    changeZoomLevel(4);
                } else {
                    setZoom(1.0f);
                } 
            }
            
        });
        
        gestureDetector = new GestureDetector(getActivity().getBaseContext(), 
                new GestureDetector.SimpleOnGestureListener() {
            
            @Override 
            public boolean onScroll(MotionEvent event1, MotionEvent event2, 
                    float distanceX, float distanceY) {
                // A scroll means the touch was not a tap, so the action-bar toggle is cancelled.
                touchHold = 0;
                return super.onScroll(event1, event2, distanceX, distanceY);
            }

        });
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
        // The menu is inflated before the controller check, so its items exist even when nothing
        // else is set up.
        inflater.inflate(R.menu.pids_menu, menu);
        int id; 
                
        if (modelController == null) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
               
        // While monitoring on a live connection, start, open, save, settings and both play-pane
        // items are hidden; hide_pp is hidden through id below. When idle, stop is hidden, and of
        // the show and hide pair only the item that changes the current state stays visible. For
        // example, a shown pane leaves only "hide".
        if (modelController.mbPM && modelController.mbConnected) {
            menu.findItem(R.id.action_start).setVisible(false);            
            menu.findItem(R.id.action_open).setVisible(false);
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_show_pp).setVisible(false);
            id = R.id.action_hide_pp;            
        } else {            
            menu.findItem(R.id.action_stop).setVisible(false);
            
            SharedPreferences sharedPrefs = FSBaseActivity.getModelController().getSharedPreferences();
            boolean vis = sharedPrefs.getBoolean("show_play_pane", true);            
            if (vis) {
                id = R.id.action_show_pp;
            } else {
                id = R.id.action_hide_pp;    
            }
        }
        
        menu.findItem(id).setVisible(false);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {   
        
        int id = item.getItemId();       
        
        if (id == R.id.action_start) {           
            // A refused start falls through to super.
            if (!startPm()) {
                return super.onOptionsItemSelected(item);
            }
            return true;           
        } else if (id == R.id.action_stop) {
            // Stop acts only when monitoring is running, but the item is always reported as
            // handled.
            if (modelController != null && modelController.mbPM) {                  
                pidsModel.stopMonitoring();                 
            }               
            return true;            
        } else if (id == R.id.action_settings) { 
                    
            if (modelController == null) {
                return true;
            }
            
            // Settings needs a connection. Without one, an info dialog is shown and the item goes
            // to super.
            if (!modelController.mbConnected) {                
                FSGUIEvent event = new FSGUIEvent();
                event.mLabel = getResources().getString(R.string.message_pm_not_connected_warning);
                event.mType = FSGUIEvent.F_TYPE_LABEL;
                event.mButtons = FSGUIEvent.F_BUTTON_OK;
                
                ActionDialogFragment.newInstance(event,  null, null).show(getFragmentManager(), 
                        "action");             
                return super.onOptionsItemSelected(item);                
            }
            
            // The profile opens only when the controller is neither busy nor monitoring.
            if (!modelController.mbBusy && !modelController.mbPM) {
                showProfileFragment();
                return true;
            } else {            
                return super.onOptionsItemSelected(item);
            }
        } else if (id == R.id.action_zoom_in) { 
            changeZoomLevel(1);
            return true;
        } else if (id == R.id.action_zoom_out) {
            changeZoomLevel(-1);
            return true;
        } else if (id == R.id.action_save) { 
            
            if (modelController == null) {
                return true;
            }
            
            // Saving needs an idle model and at least one buffered line; otherwise no menu
            // appears.
            if (pidsModel.isPmEnabled() || pidsModel.isBusy() || pidsModel.buffer.getBufferSize() == 0) {
                return super.onOptionsItemSelected(item);
            }           
            
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(R.string.label_choose_action);
            event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
            event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            
            // The order of the items sets the index passed to the callback: 0 saves FSL, 1 saves
            // CSV, 2 shares FSL and 3 shares CSV.
            List<String> items = new ArrayList<String>();           
            items.add(getResources().getString(R.string.button_save));
            items.add(getResources().getString(R.string.button_save_csv));    
            
            items.add(getResources().getString(R.string.button_send));
            items.add(getResources().getString(R.string.button_send_csv));
            event.mnItems = items.toArray(new String[items.size()]);
            
            final PidsBaseFragment fragment = this;
            
            ActionDialogFragment.newInstance(event, "PIDS_BASE_SAVE_MENU_CALLBACK", 
                    new ActionDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int index, int extra, String text) {
                    if (result == 1) {
                        if (index == 0) {                            
                            // When requestStoragePermission returns false, the save stops here.
                            // Request codes 1 and 2 match the cases in onRequestPermissionsResult,
                            // which run the same save once permission is granted.
                            if (!AppUtils.requestStoragePermission(getActivity(), fragment, 
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                                    1)) {
                                return;
                            }
                            saveLiveData(false);         
                        } else if (index == 1){
                            
                            if (!AppUtils.requestStoragePermission(getActivity(), fragment, 
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                                    2)) {
                                return;
                            }
                            saveLiveData(true);
                        } else if (index == 2){
                            // Sharing writes to the app cache directory, so no storage permission
                            // is requested.
                            shareLiveDataFsl();
                        } else if (index == 3){
                            shareLiveDataCsv();
                        }     
                    }
                }
            }).show(getFragmentManager(), "action");  
            return true; 
        } else if (id == R.id.action_open) {
            
            // Request code 3 is handled in onRequestPermissionsResult, which calls openLiveData
            // when read access is granted.
            if (!AppUtils.requestStoragePermission(getActivity(), this, 
                    Manifest.permission.READ_EXTERNAL_STORAGE, 
                    3)) {
                return true;
            }
                        
            openLiveData();
            return true;       
        } else if (id == R.id.action_show_pp) {
            
            // The preference is stored and the menu rebuilt, so onCreateOptionsMenu swaps which of
            // show and hide is offered.
            setPlayPaneVisible(true);
            
            SharedPreferences.Editor editor = FSBaseActivity.getModelController().getSharedPreferences().edit();
            editor.putBoolean("show_play_pane", true);
            editor.commit();
                        
            FSBaseActivity activity = FSBaseActivity.getModelController().getCurrentActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
            
            return true;   
                        
        } else if (id == R.id.action_hide_pp) {
            
            // Same as showing, but with the preference set to false; onCreateOptionsMenu then
            // hides the hide item.
            setPlayPaneVisible(false);
            
            SharedPreferences.Editor editor = FSBaseActivity.getModelController().getSharedPreferences().edit();
            editor.putBoolean("show_play_pane", false);
            editor.commit();
            
            FSBaseActivity activity = FSBaseActivity.getModelController().getCurrentActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
            
            return true;   
        } else {
            return super.onOptionsItemSelected(item);            
        }       
    }
    
    private void openLiveData() {
        
        // Lists the .fsl files in the same Downloads subfolder that saveLiveData writes to.
        final ArrayList<String> files = AppUtils.listFilesWithSuffix(Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/FORScan/", ".fsl");
        
        ActionDialogFragment dialog;
        
        // With no files, only an information dialog with a Cancel button is shown.
        if (files.isEmpty()) {
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(R.string.message_no_live_data_to_load);
            event.mType = FSGUIEvent.F_TYPE_LABEL;
            event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            
            dialog = ActionDialogFragment.newInstance(event,  null, null); 
        } else { 
            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(R.string.label_load_live_data);
            event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
            event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            event.mnItems = files.toArray(new String[files.size()]);
    
            dialog = ActionDialogFragment.newInstance(event, "PIDS_BASE_LOAD_CALLBACK",
                    new ActionDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int index, int extra, String text) {
                    if (result == 1) {
                        // The index is checked against the list captured when the dialog was
                        // built. A loadBuffer status of 1 triggers refresh, which moves the slider
                        // and time to the loaded data.
                        if (index >= 0 && index < files.size()) {
                            int status = pidsModel.loadBuffer(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + 
                                    "/FORScan/" + files.get(index));
                            if (status == 1) {
                                refresh();
                            }                            
                        }
                    }
                }
            });
        }    
        dialog.show(getFragmentManager(), "action");    
    }
    
    private void shareLiveDataFsl() {
        // Files to share are built under a temp folder in the app cache, named with buildFileName
        // plus the extension.
        String dir = getActivity().getCacheDir() + "/temp";
        String path = dir + "/" + buildFileName(".fsl");
        Context context;
        String toastMessage;          
        // A status of 1 hands the file path to the share helper; anything else shows the
        // save-failure toast.
        if (modelController.copyDefaultFSLCore(path) == 1){
            AppUtils.shareFile(getActivity(), null, 
                    getResources().getString(R.string.subject_live_data), null, path);
        } else {
            context = getActivity().getBaseContext();
            toastMessage = getActivity().getString(R.string.message_unable_to_save_file);              
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();               
        }     
    }
    
    private void shareLiveDataCsv() {
        String dir = getActivity().getCacheDir() + "/temp";
        String path = dir + "/" + buildFileName(".csv");
        Context context;
        String toastMessage;
        // Same flow as the FSL share, but the file comes from the model's CSV export.
        if (pidsModel.exportCsv(path) == 1){
            AppUtils.shareFile(getActivity(), null, 
                    getResources().getString(R.string.subject_live_data), 
                    null, path);
        } else {                     
            context = getActivity().getBaseContext();
            toastMessage = getActivity().getString(R.string.message_unable_to_save_file);              
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();               
        }       
    }
    
    @Override
    public void onPause() {
        // PID callbacks stop while paused; onResume registers the listener again.
        if (pidsModel != null) {
            pidsModel.removeListener(this);
        }
        // The action bar is shown again on pause, so leaving this screen mid-monitoring does not
        // leave it hidden.
        setActionBarVisible(true);
        super.onPause();
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], 
            int[] grantResults) {
 
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        Context context;
        String toastMessage; 
        
        // Codes 1 and 2 repeat the FSL or CSV save, and code 3 repeats the open. An empty result
        // array means the request was cancelled and is treated as denied. Other codes are ignored.
        switch (requestCode) {
            
        case 1:
            // If request is cancelled, the result arrays are empty.
           if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {              
               saveLiveData(false); 
           } else {
               context = getActivity().getBaseContext();
               toastMessage = getActivity().getString(R.string.message_unable_to_save_file);              
               Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();               
           }
            return;
            
        case 2:
            // If request is cancelled, the result arrays are empty.
            
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {              
                saveLiveData(true);
            } else {      
                context = getActivity().getBaseContext();
                toastMessage = getActivity().getString(R.string.message_unable_to_save_file);               
                Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();               
            }
            return;            
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {                
                openLiveData();
            } else {
                context = getActivity().getBaseContext();
                toastMessage = "No access to storage";
                Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();              
            }
            return;
        }
    }
    
    @Override
    public void onResume() {
        // The title comes from subsectionName.
        getActivity().setTitle(subsectionName);
        if (pidsModel != null) {
            pidsModel.setListener(this);
        }
        // The action bar goes back to its recorded state, which may be hidden if monitoring hid
        // it.
        setActionBarVisible(paneVisible);
        super.onResume();
        if (modelController != null) {
            // One-shot start request: monitoring starts once and the flag is cleared, so later
            // resumes do not start it again.
            if (modelController.m_bStartInstrumentation) {
                startPm();
                modelController.m_bStartInstrumentation = false;                
            }
        }    
    }
    
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        
        if (modelController == null) {
            return;
        }
        
        // restoreState runs before the views are looked up. It fills the cached slider and time
        // fields, which are applied to the views further down.
        restoreState();
                
        playPane = (LinearLayout) rootView.findViewById(R.id.play_pane);      
        
        // A view rebuilt during monitoring keeps the pane and action bar hidden; otherwise the
        // stored pane preference is used.
        if (modelController.mbPM) {
            setPlayPaneVisible(false);
            setActionBarVisible(false);
            
        } else {            
            SharedPreferences sharedPrefs = modelController.getSharedPreferences();
            boolean vis = sharedPrefs.getBoolean("show_play_pane", true);        
            setPlayPaneVisible(vis);        
            setActionBarVisible(true);
        }
        
        timeView = (TextView) rootView.findViewById(R.id.pp_time);
        if (timeView != null && timeText != null) {
            timeView.setText(timeText);
        }
              
        progressSlider = (SeekBar) rootView.findViewById(R.id.pp_slider);
        
        if (progressSlider != null) {
            progressSlider.setMax(sliderMax);
            progressSlider.setProgress(sliderProgress);
        }
                
        // Each direction has two step sizes, step1 and step2, taken from the buffer. The left
        // buttons step back and the right buttons step forward.
        ImageButton button = (ImageButton) rootView.findViewById(R.id.pp_left_step1);
        bindStepButton(button, true, pidsModel.buffer.step1);
        button = (ImageButton) rootView.findViewById(R.id.pp_left_step2);        
        bindStepButton(button, true, pidsModel.buffer.step2);
        button = (ImageButton) rootView.findViewById(R.id.pp_right_step1);
        bindStepButton(button, false, pidsModel.buffer.step1);
        button = (ImageButton) rootView.findViewById(R.id.pp_right_step2);
        bindStepButton(button, false, pidsModel.buffer.step2);
        
        progressSlider.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) {                
            }           
            @Override public void onStopTrackingTouch(SeekBar bar) {              
            }
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move playback. Progress set from code by the step methods
                // reports fromUser as false, so it is not applied twice.
                if (fromUser) {                    
                    pidsModel.buffer.lastLineTime = progress;
                    pidsModel.applyBufferAt(pidsModel.buffer.lastLineTime);                   
                }
            }
        });        
    }
    
    /**
     * 
     * @param delta
     * 
     * Handle changes on pinch to zoom and '+'/'-' grid scale
     * 
     */
    protected void changeZoomLevel(int delta) {
        // The new level is clamped to 1 to 5. For example, level 4 with delta +3 gives 5, and
        // level 2 with delta -4 gives 1.
        int scale = pidScale + delta;
        
        if (scale < 1) {
            scale = 1;
        }
        
        if (scale > 5) {
            scale = 5;
        }
        
        // An unchanged level writes nothing and rebuilds nothing.
        if (scale != pidScale) {            
            pidScale = scale;
            SharedPreferences.Editor editor = FSBaseActivity.getModelController().getSharedPreferences().edit();            
            editor.putInt("pid_scale_preference", pidScale);
            editor.commit();
            if (modelController != null) {
                FSBaseActivity activity = modelController.getCurrentActivity();    
                // The current section is shown again so the grid is rebuilt at the new stored
                // scale.
                activity.showSection(modelController.mCurrentSection, true);
            }
        }
    }
}
