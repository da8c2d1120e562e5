/*
 * Adapts TestsFragment for the tests section: it sets the tag suffix, the title and label
 * resources and the save-file prefix. It marks each tab fragment it creates with a "MODEL_TYPE"
 * argument of "TESTS". In onCreate it takes the shared model controller, and then its tests model,
 * when they are not already set.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.os.Bundle;

public class TestsFragment2 extends TestsFragment
{
    public TestsFragment2()
    {
        tagSuffix = "Tests";
    }

    @Override
    protected Fragment createTabFragment(String key)
    {
        Fragment testsTabFragment = super.createTabFragment(key);
        if (testsTabFragment != null)
        {
            Bundle b = new Bundle();
            b.putString("MODEL_TYPE", "TESTS");
            // setArguments replaces any Bundle that the superclass gave the tab fragment.
            testsTabFragment.setArguments(b);
        }
        
        return testsTabFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        titleRes = AppResources.StringIds.section_name_tests;
        testsLabelRes = AppResources.StringIds.section_name_tests;

        saveFilePrefix = "Tests_";

        if (modelController == null)
        {
        	modelController = FSBaseActivity.getModelController();
        }
        
        // This check runs after modelController is filled, because the tests model is obtained
        // from it.
        if (testController == null && modelController != null)
        {
            testController = modelController.getTestsModel();
        }        
    }    
}
