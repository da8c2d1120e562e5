package com.norledor.forscancore;

import android.os.Bundle;

/**
 * Shows one section, the extra "item_id", when the screen has room for one pane only.
 */
public class DetailActivity extends FSBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_main_detail);
        if (savedInstanceState == null)
            showSection(getIntent().getLongExtra("item_id", 0), false);
    }
}
