package com.norledor.forscancore.fragments;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Factory class helper that creates temp content for the TabHost
*/
public class TabContentFactory implements TabHost.TabContentFactory{
 private Context localContext;
 public TabContentFactory(Context context)
 {
  super();
  localContext = context;
 }

 @Override
 public View createTabContent(String tag)
 {
	 View v = new View(localContext);
	 return v;
 }
}
