/*
 * The DTCs a procedure found, as %%-tagged descriptions.
 */
package com.norledor.forscancore.model.ac;

import com.norledor.forscancore.FSBaseActivity;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Save and, through the base class, clear are offered only while at least one description is
 * present.
 */
public class ACDTCModelController extends ACBaseModelController {
    /**
     * Descriptions as the core adds them; they may hold %%h( … )( … ) markers, which saving
     * removes with cutTemplates.
     */
    public final ArrayList<String> mDTCDescriptionsList = new ArrayList<String>();

    public ACDTCModelController() {
        mTabName = "tabDTC";
    }

    @Override
    protected void clear() {
        mDTCDescriptionsList.clear();
    }

    @Override
    public boolean isSaveSupported() {
        return !mDTCDescriptionsList.isEmpty();
    }

    @Override
    public void saveDataToTxt(PrintWriter out) {
        // Writes one line per description, with a trailing \r before the line separator that
        // println adds.
        for (String description : mDTCDescriptionsList)
            out.println(FSBaseActivity.getModelController().cutTemplates(description, "%%h(", ")(", ")") + "\r");
    }
}
