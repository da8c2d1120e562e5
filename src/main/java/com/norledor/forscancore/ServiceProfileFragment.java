/*
 * Runs the tests screen in service mode. Every tab fragment is given MODEL_TYPE "SERVICE", and the
 * service model is used as the test controller. Starting a procedure first requires a one-time
 * risk acknowledgement, stored in the default SharedPreferences.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.norledor.forscancore.model.FSGUIEvent;

public class ServiceProfileFragment extends TestsFragment
{
   
   /**
    * Any arguments the superclass set on the tab are replaced by a bundle holding only MODEL_TYPE.
    */
   @Override
   protected Fragment createTabFragment( String tabTag )
   {
     Fragment fragment = super.createTabFragment( tabTag );
     if ( fragment != null )
     {
        Bundle          bundle = new Bundle();
        String          type = "SERVICE";
        
        bundle.putString( "MODEL_TYPE", type );
        fragment.setArguments( bundle );
      }
     return fragment;
   }
   
   public ServiceProfileFragment()
   {
     super();
     tagSuffix = "Service";
   }
   
   /**
    * Once acknowledged, this returns the superclass result. Otherwise it shows the risk dialog and
    * returns false at once, and the start happens later from the dialog's button 1.
    */
   @Override
   protected boolean startTest()
   {
     SharedPreferences    sp = PreferenceManager.getDefaultSharedPreferences( getActivity() );
     
     if ( sp.getBoolean( "service_risk_acknowledged", false ))
       return super.startTest();
     else
     {
       FSGUIEvent guiEvent = new FSGUIEvent();
       guiEvent.mLabel   = getResources().getString( AppResources.StringIds.message_service_functions_not_safe );
       guiEvent.mText    = getResources().getString( AppResources.StringIds.message_service_functions_may_require_special_skills );
       guiEvent.mType    = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_TEXT_FORMATTED;
       guiEvent.mButtons = FSGUIEvent.F_BUTTON_ACK_RISK | FSGUIEvent.F_BUTTON_REFUSE_RISK;
       ActionDialogFragment dialog = ActionDialogFragment.newInstance( guiEvent, "SERVICE_RISK_WARNING_CALLBACK", new ActionDialogFragment.ResultCallback()
       { @Override
         public void onResult( int button, int  nSelected, int nToggles, String text )
         {
         if ( button == 1 )
         {
           acknowledgeRiskAndStart();
         }
         }
       });
       dialog.show( getFragmentManager(), "action");
     }
     return false;
   }
   
   /**
    * Stores the flag with commit before starting, so later calls skip the dialog.
    */
   protected void acknowledgeRiskAndStart()
   {
     SharedPreferences    sp = PreferenceManager.getDefaultSharedPreferences( getActivity() ); 
     SharedPreferences.Editor   spEdit = sp.edit();
     spEdit.putBoolean( "service_risk_acknowledged", true );
     spEdit.commit();
     super.startTest();
   }


   @Override
   public void onCreate( Bundle savedInstanceState )
   {
     super.onCreate( savedInstanceState );

     titleRes         = AppResources.StringIds.section_name_service;
     testsLabelRes    = AppResources.StringIds.label_procedures;
     saveFilePrefix   = "Service_";
     // Controllers are assigned only when not already set, and the service model can only be
     // obtained once modelController exists.
     if ( modelController == null )
           modelController = FSBaseActivity.getModelController();
     if (( testController == null )&&( modelController != null ))
     {
       testController = modelController.getServiceModel();
     }
   }

}
