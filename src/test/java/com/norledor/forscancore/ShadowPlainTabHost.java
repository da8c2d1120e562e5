package com.norledor.forscancore;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's own TabHost and TabSpec: Robolectric's shadow looks for the tabs in the activity, before the
 * tests screen is attached to it, so the real widget is used instead.
 */
@Implements(TabHost.class)
public class ShadowPlainTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }
}
