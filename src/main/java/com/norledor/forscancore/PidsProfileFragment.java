/*
 * Shows the PID profile of the model's current module as a list and lets the user edit it. The
 * header row opens a module picker, other rows open a detail fragment, and a long press starts a
 * drag that reorders PIDs through the adapter. The menu adds, clears, saves or opens profiles in
 * the Downloads/FORScan folder. Save and open first ask for storage permission, and
 * onRequestPermissionsResult resumes them with request codes 1 and 2. pidsModel.profilePids backs
 * the adapter, so every change to it is followed by notifyDataSetChanged.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.PidsListAdapter;
import com.norledor.forscancore.model.PidsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PidsProfileFragment extends LogBaseFragment
{
  /**
   * Fetched in onCreate, before onViewCreated builds the adapter from its profilePids list.
   */
  PidsModel         pidsModel;
  PidsListAdapter   profileAdapter;
  ListView          profileList = null;
  /**
   * Row that started the current drag; the drop handler makes it visible and releases it.
   */
  View              draggedView = null;
  /**
   * Row under the drag pointer, painted grey; clearHighlight restores and forgets it.
   */
  RelativeLayout    highlightedRow = null;
  /**
   * List position of the last highlighted row; clearHighlight leaves it set, so DRAG_EXITED can
   * still use it to decide scrolling.
   */
  Integer           highlightedPosition = null;

  /**
   * The name comes from the open dialog's file list and is resolved under Downloads/FORScan before
   * the model loads it and the list is redrawn.
   */
  private void loadProfileFile( String path )
  {
    String        filePath;

    filePath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ) +
                               "/FORScan/" + path; 
    pidsModel.loadProfile( filePath );
    profileAdapter.notifyDataSetChanged();
  }

  private void showSaveResult( String path, String fileName )
  {
    Context         ctx;
    String          msg;

    // A return value of 1 counts as success; any other value shows the failure message instead.
    if ( pidsModel.saveProfile( path + fileName ) == 1 )
    {
       ctx = getActivity().getBaseContext();
       msg = fileName + " " + getActivity().getString(AppResources.StringIds.message_saved_to_downloads);
    }
    else
    {
       ctx = getActivity().getBaseContext();
       msg = getActivity().getString( AppResources.StringIds.message_unable_to_save_profile );
    }
      
    Toast.makeText( ctx, msg, Toast.LENGTH_LONG).show();
  }

  /**
   * Opens an input dialog prefilled with "PIDProfile". Only button 1 saves, using the typed text
   * unchanged as the file name inside Downloads/FORScan, and the folder is ensured first. Callers
   * reach this only after the storage permission check passes.
   */
  private void saveProfile()
  {
     FSGUIEvent          guiEvent;
     ActionDialogFragment dialog;

     guiEvent = new FSGUIEvent();
     guiEvent.mLabel   = getResources().getString(AppResources.StringIds.label_save_pid_profile);
     guiEvent.mType    = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_INPUT;
     guiEvent.mText    = "PIDProfile";
     guiEvent.mButtons = FSGUIEvent.F_BUTTON_OK | FSGUIEvent.F_BUTTON_CANCEL;
     dialog = ActionDialogFragment.newInstance( guiEvent, "PIDS_PROFILE_SAVE_CALLBACK", new ActionDialogFragment.ResultCallback()
     { @Override
       public void onResult(int button, int
         nSelected, int nToggles, String text)
       {
       if ( button == 1 )
         {
         String           path;

         path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ) + "/FORScan/";
         AppUtils.ensureDirectory( path );
         showSaveResult( path, text );
         }
       }
     });
     dialog.show( getFragmentManager(), "action");
  }
  
  /**
   * Needs pidsModel.currentModule to be non-null, because files are filtered by the module name.
   * If no file matches, a label-only dialog with Cancel is shown. Otherwise the matching names are
   * offered as a list.
   */
  private void openProfile()
  {
     FSGUIEvent           guiEvent;
     ArrayList<String>    profiles;
     String               path;
     String               moduleName;
     ActionDialogFragment dialog;

     path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ) +
                         "/FORScan/"; 
     moduleName = pidsModel.currentModule.name;
     // A slash cannot appear in a file name, so it is matched as an underscore.
     moduleName = moduleName.replace( '/', '_');
     profiles = AppUtils.listFilesWithSuffix( path, moduleName );   
     if ( profiles.isEmpty() )
     {
        guiEvent = new FSGUIEvent();
        guiEvent.mLabel   = getResources().getString(AppResources.StringIds.message_no_profiles_to_load);
        guiEvent.mType    = FSGUIEvent.F_TYPE_LABEL;
        guiEvent.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
        dialog = ActionDialogFragment.newInstance( guiEvent, null, null );
     }
     else
     {
          guiEvent = new FSGUIEvent();
          guiEvent.mLabel   = getResources().getString(AppResources.StringIds.label_load_pid_profile);
          guiEvent.mType    = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
          guiEvent.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
          guiEvent.mnItems  = profiles.toArray( new String[ profiles.size() ]);
          dialog = ActionDialogFragment.newInstance( guiEvent, "PIDS_PROFILE_LOAD_CALLBACK", new ActionDialogFragment.ResultCallback()
          { @Override
            public void onResult(int button, int
              nSelected, int nToggles, String text)
            {
            // Only button 1 loads, and only if the index lies within the captured profiles list.
            if ( (button == 1) &&
                 (nSelected >= 0) && (nSelected < profiles.size()))
            {
              loadProfileFile( profiles.get(nSelected));
            }
            }
          });
       }
     dialog.show( getFragmentManager(), "action");
  }

  /**
   * Stores the current module's profile and then selects the same module again by name.
   * updateProfile is called even when currentModule is null. The name must be read before
   * currentModule is nulled.
   */
  @Override
  public void refresh()
  {
    String                 moduleName;
    
    //refresh model
    pidsModel.updateProfile( pidsModel.currentModule );
    if ( pidsModel.currentModule != null )
    {
      moduleName = pidsModel.currentModule.name;
      pidsModel.currentModule = null;
      pidsModel.selectModule( moduleName );
    }
    
    //refresh view
    super.refresh();
  }

  /**
   * Row 0 is skipped. For other rows the drag's local state is position-1, the PID index without
   * the header, e.g. row 4 carries 3. Returning true for every row consumes the long press.
   */
  AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener()
  {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // row 0 is the module header and can not be dragged
        if ( position >= 1 )
        {
            view.startDrag(  ClipData.newPlainText( "", "" ), 
                             new View.DragShadowBuilder( view ), position-1, 0 );
            draggedView = view;
        }
        return true;
    }
  };

  /**
   * Repaints the highlighted row with the fixed colour 0xFF24252D. highlightedPosition is left
   * unchanged.
   */
  void clearHighlight()
  {
      if ( highlightedRow != null )
      {
          highlightedRow.setBackgroundColor(0xFF24252D);
          highlightedRow.invalidate();
          highlightedRow = null;
      }
  } 
  
  /**
   * Attached to the whole ListView. Returning true for every event, including ACTION_DRAG_STARTED,
   * keeps Android delivering the later drag events to it.
   */
  View.OnDragListener dragListener = new View.OnDragListener() {
      @Override
      public boolean onDrag(View v, DragEvent event) {
          int position, targetPosition;
          
          switch (event.getAction()) {
              case DragEvent.ACTION_DRAG_STARTED:
                  break;
              case DragEvent.ACTION_DRAG_LOCATION:
                  position = profileList.pointToPosition( (int) event.getX(), (int) event.getY() );
                  // Skips the header row 0 and -1, which is returned for a point that lies on no
                  // row.
                  if ( position > 0 )
                  { 
                    // getChildAt counts only the rows on screen, so the index is made relative to
                    // the first visible one: first visible 10, position 12 gives child 2.
                    View  focus = profileList.getChildAt( position - profileList.getFirstVisiblePosition() );
                    if ( ( focus != null ) && ( focus instanceof RelativeLayout ) )
                    {
                      clearHighlight();
                      highlightedRow = (RelativeLayout) focus;
                      highlightedRow.setBackgroundColor(0xFF808080);
                      highlightedRow.invalidate();
                      highlightedPosition = position;
                    }
                  }
                break;
              case DragEvent.ACTION_DROP:
                clearHighlight();
                position = profileList.pointToPosition( (int) event.getX(), (int) event.getY() );
                // Turns the row under the pointer into a PID index by dropping the header. A drop
                // on no row gives -1, which becomes -2 and is passed on unchanged.
                position--;
                int firstPosition = (Integer) event.getLocalState();
                // Moving upward subtracts one more. Dragging PID 5 onto row 3 gives position 2,
                // and 5 > 2 makes the target 1. Dragging PID 1 onto row 5 gives position 4, and
                // that stays the target.
                targetPosition = ( firstPosition > position )&&( position > -1 )?( position - 1 ):position;
                profileAdapter.movePid( firstPosition, targetPosition );
                if (draggedView != null) {
                    draggedView.setVisibility(View.VISIBLE);
                    draggedView = null;
                }
                break;
              // Runs after every drag, including drops outside the list, so no row stays grey.
              case DragEvent.ACTION_DRAG_ENDED:
                clearHighlight();
                break;
              case DragEvent.ACTION_DRAG_EXITED:
                // scroll the list when the drag leaves it at the first or last visible row
                position = profileList.pointToPosition( (int) event.getX(), (int) event.getY() );
                // Both checks sit inside the null test. If the drag left at the first visible row
                // and it is not row 0, the list jumps back four rows, clamped at 0: highlighted 6
                // selects 2. If it left at the last visible row and that is not the final item,
                // the list selects that row.
                if ( highlightedPosition != null )
                if ( ( highlightedPosition == profileList.getFirstVisiblePosition() )&&
                      ( highlightedPosition > 0 ) )
                  {
                    targetPosition = highlightedPosition - 4;
                           if ( targetPosition < 0 ) targetPosition = 0;
                    profileList.setSelection( targetPosition );
                  }
                else
                if ( ( highlightedPosition == profileList.getLastVisiblePosition()) &&
                       ( highlightedPosition < ( profileList.getAdapter().getCount() - 1))
                   )
                profileList.setSelection( highlightedPosition );
                break;
          }
          return true;
      }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate( savedInstanceState );
      // Must run before onViewCreated, which builds the adapter from this model.
      pidsModel = FSBaseActivity.getModelController().getPIDSModel();
      setHasOptionsMenu( true );
  }
  
  @Override
  public View onCreateView( LayoutInflater inf, ViewGroup container, Bundle savedInstanceState )
  {
     View view   = inf.inflate( AppResources.LayoutIds.navi_pids_profile, container, false );
     TextView nav    = (TextView)view.findViewById( AppResources.ViewIds.detail_navigation );
     View     line   = view.findViewById( AppResources.ViewIds.detail_separator );
     // Hands the navigation label and separator to the base class's setupParentLink.
     setupParentLink( nav,line );
     return view;
  }
  
  @Override
  public void onCreateOptionsMenu( Menu menu, MenuInflater inflater)
  {
     inflater.inflate( AppResources.MenuIds.pids_profile_menu, menu);
     super.onCreateOptionsMenu( menu, inflater);
  }

  @Override
  public void onViewCreated( View view, Bundle savedInstanceState )
  {
     super.onViewCreated( view, savedInstanceState );
     // Wires the list for the first time. Row 0 opens the module picker, and any other row opens
     // the PID detail fragment.
     profileList = (ListView) view.findViewById( AppResources.ViewIds.profile_pids );
     profileAdapter = new PidsListAdapter( pidsModel, getActivity(), pidsModel.profilePids );
     profileList.setAdapter( profileAdapter );
     profileList.setOnDragListener( dragListener );
     profileList.setOnItemLongClickListener( longClickListener ); 
     profileList.setOnItemClickListener(new ListView.OnItemClickListener() 
     { @Override
       public void onItemClick( AdapterView<?> parent, View v, int position, long id)
       { 
       // first row selects the module of the profile
       if ( position == 0 )
       {
         FSGUIEvent             guiEvent;
         ActionDialogFragment   dialog;
         
         guiEvent = new FSGUIEvent();
         guiEvent.mLabel   = getResources().getString( AppResources.StringIds.label_select_module );
         guiEvent.mType    = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
         guiEvent.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
         
         Set<String>            moduleSet = FSBaseActivity.getModelController().mModulesByName.keySet();
         List<String>           modules;
         
         modules = new ArrayList<String>();
         // Entry 0 comes from a core resource and maps to mModuleAll. The other entries are the
         // keys of mModulesByName in iteration order, so nSelected indexes this same list.
         modules.add( FSBaseActivity.getModelController().loadResourceFromCore( 10039 ));
         for ( String name : moduleSet)
           modules.add( name );
         guiEvent.mnItems  = modules.toArray( new String[ modules.size() ]);
         dialog = ActionDialogFragment.newInstance( guiEvent, "PID_PROFILE_MODULE_SELECT_CALLBACK", new ActionDialogFragment.ResultCallback()
         { @Override
           public void onResult(int button, int
             nSelected, int nToggles, String text)
           {
           if ( button == 1 )
           {
             FSModelController.ModuleDescriptor   moduleToSet = null;
             
             if ( nSelected == 0 )
             {
               moduleToSet = FSBaseActivity.getModelController().mModuleAll;
               SharedPreferences sp = modelController.getSharedPreferences();
               // The aggregated-output warning is shown once. Its flag is stored in the model
               // controller's preferences with commit right after the dialog is shown.
               if ( !sp.getBoolean( "agg_out_warning_displayed", false ))
               {
                 FSGUIEvent  guiEvent = new FSGUIEvent();
                     guiEvent.mLabel  = FSBaseActivity.getModelController().loadResourceFromCore( 1014 );
                     guiEvent.mText   = FSBaseActivity.getModelController().loadResourceFromCore( 1020 ) +
                                      ". " + FSBaseActivity.getModelController().loadResourceFromCore( 1021 ) + ".\n\n" +
                                      FSBaseActivity.getModelController().loadResourceFromCore( 1022 );
                     guiEvent.mType    = FSGUIEvent.F_TYPE_TEXT_FORMATTED;
                     guiEvent.mButtons = FSGUIEvent.F_BUTTON_OK;
                 ActionDialogFragment  dialog = ActionDialogFragment.newInstance( guiEvent, "PID_PROFILE_AGGREGATED_OUTPUT_WARNING_CALLBACK", null );
                 dialog.show( getFragmentManager(), "action" );
                 SharedPreferences.Editor spEdit = sp.edit();
                 spEdit.putBoolean( "agg_out_warning_displayed", true );
                 spEdit.commit();
               }
             }
             else
             {
               // Any other entry is looked up by name. An empty or unknown name leaves moduleToSet
               // null, so nothing changes.
               String newModule = modules.get( nSelected );
  
               if (( newModule != null )&&!newModule.isEmpty() )
                  moduleToSet = FSBaseActivity.getModelController().mModulesByName.get( newModule );
             }
             // Switches only to a different module. The old module's profile is stored first, then
             // the new one is selected, its types are set and the list is redrawn.
             if (( moduleToSet != null )&&
                 (( pidsModel.currentModule == null )||!moduleToSet.name.equals( pidsModel.currentModule.name )))
             {
               pidsModel.updateProfile( pidsModel.currentModule );
               pidsModel.selectModule( moduleToSet.name );
               pidsModel.setUnsetTypes();
               profileAdapter.notifyDataSetChanged();
             }
           }
           }
         });
         dialog.show( getFragmentManager(), "action");
         return;
       }
      // The adapter maps the row to a PID; a null result means there is nothing to open.
      PidsModel.PidDetails pid  = profileAdapter.getPid( position );

      if ( pid == null )
        return;
      FragmentTransaction trans = getFragmentManager().beginTransaction();
      trans.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      
      PidDetailFragment fragment = new PidDetailFragment();
      Bundle bundle = new Bundle();

      bundle.putString( "fragment_name",
                        getResources().getString(AppResources.StringIds.subsection_name_pid_details));
      bundle.putString( "parent_fragment_name", subsectionName );
      // The PID writes its own state into the same bundle that carries the fragment names.
      pid.saveState( bundle );
      fragment.setArguments( bundle );

      trans.replace(  AppResources.ViewIds.main_detail_container, fragment );
      // Added to the back stack, so Back returns to this list.
      trans.addToBackStack( null );
      trans.commit();
       }
     });
  }
  
  /**
   * Codes 1 and 2 are the ones passed to requestStoragePermission for save and open. If granted,
   * the interrupted action runs; otherwise a message is shown.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult( requestCode, permissions, grantResults);
    Context         ctx;
    String          msg;
    
    switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if    (  (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               saveProfile();
            }
            else
            {
               ctx = getActivity().getBaseContext();
               msg = getActivity().getString( AppResources.StringIds.message_unable_to_save_profile );
               Toast.makeText( ctx, msg, Toast.LENGTH_LONG).show();
            }
            return;
         }
         case 2: 
         {
            // If request is cancelled, the result arrays are empty.
            if    (  (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               openProfile();
            }
            else
            {
               ctx = getActivity().getBaseContext();
               msg = "No access to storage";
               Toast.makeText( ctx, msg, Toast.LENGTH_LONG).show();
            }
            return;
         }
     }
  }
  
  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
     FSGUIEvent       guiEvent;
     ActionDialogFragment dialog;
     int              itemId = item.getItemId();

     if ( itemId == AppResources.ViewIds.action_add )
     {
           // When not connected, a warning is shown and the superclass decides the return value.
           if ( !modelController.mbConnected )
           {
              guiEvent = new FSGUIEvent();
              guiEvent.mLabel  = getResources().getString( AppResources.StringIds.message_pm_not_connected_warning );
              guiEvent.mType = FSGUIEvent.F_TYPE_LABEL;
              guiEvent.mButtons = FSGUIEvent.F_BUTTON_OK;
              dialog = ActionDialogFragment.newInstance( guiEvent, null, null );
              dialog.show( getFragmentManager(), "action");
              return super.onOptionsItemSelected( item );
           }
           // The add screen opens only when the controller is neither busy nor flagged mbPM.
           // Active IDs are refreshed first.
           if ( !modelController.mbBusy &&
                !modelController.mbPM )
           {
             pidsModel.refreshActiveIds();
             FragmentTransaction trans = getFragmentManager().beginTransaction();
             trans.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE);
             PidAddFragment fragment = new PidAddFragment();
             Bundle bundle = new Bundle();
             bundle.putString( "fragment_name",
                              getResources().getString( AppResources.StringIds.subsection_name_add_pid));
             bundle.putString( "parent_fragment_name", subsectionName );
             fragment.setArguments( bundle );
             trans.replace( AppResources.ViewIds.main_detail_container, fragment );
             trans.addToBackStack( null );
             trans.commit();
             return true;
           }
           return super.onOptionsItemSelected( item );
     }
     // Clearing needs confirmation: button 1 empties profilePids and redraws.
     if ( itemId == AppResources.ViewIds.action_clear )
     {
           guiEvent = new FSGUIEvent();
           guiEvent.mLabel  = getResources().getString(AppResources.StringIds.message_clear_warning );
           guiEvent.mType   = FSGUIEvent.F_TYPE_FB_REQUIRED;
           guiEvent.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
           dialog = ActionDialogFragment.newInstance( guiEvent, "PIDS_PROFILE_CLEAR_WARNING_CALLBACK", new ActionDialogFragment.ResultCallback()
           { @Override
             public void onResult( int button, int  nSelected, int nToggles, String text)
             {
             if ( button == 1 )
             {
                pidsModel.profilePids.clear();
                profileAdapter.notifyDataSetChanged();
             }
             }
           });
           dialog.show( getFragmentManager(), "action");
           return true;
     }
     if ( itemId == AppResources.ViewIds.action_save )
     {
           // If requestStoragePermission returns false, the save is left to
           // onRequestPermissionsResult with code 1.
           if ( !AppUtils.requestStoragePermission(getActivity(), PidsProfileFragment.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1))
              return true;
           saveProfile();
           return true;
     }
     if ( itemId == AppResources.ViewIds.action_open )
     {
           // Opening needs a selected module, because profile files are matched by its name.
           if ( pidsModel.currentModule == null )
           {
              return super.onOptionsItemSelected( item );
           }
           // If requestStoragePermission returns false, the open is left to
           // onRequestPermissionsResult with code 2.
           if ( !AppUtils.requestStoragePermission(getActivity(), PidsProfileFragment.this, Manifest.permission.READ_EXTERNAL_STORAGE, 2))
              return true;
           openProfile();
           return true;
     }
     return super.onOptionsItemSelected( item );
  }
}
