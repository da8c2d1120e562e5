/*
 * The table of a procedure: named sections of description/value rows.
 */
package com.norledor.forscancore.model.ac;

import java.io.PrintWriter;
import java.util.ArrayList;

public class ACTableModelController extends ACBaseModelController {
    public final ArrayList<String> mSections = new ArrayList<String>();
    /**
     * Runs parallel to mSections: mRows.get(i) holds the description/value pairs of section i, so
     * the two lists must always grow and clear together.
     */
    public final ArrayList<ArrayList<String[]>> mRows = new ArrayList<ArrayList<String[]>>();

    public ACTableModelController() {
        mTabName = "tabTable";
    }

    public void addRowFromCore(String section, String description, String value) {
        // Finds the section with equals; a new name adds both a section and an empty row list, so
        // index becomes the last position. Example: rows for A, B, A give sections [A, B], with
        // two rows under A and one under B.
        int index = mSections.indexOf(section);
        if (index < 0) {
            mSections.add(section);
            mRows.add(new ArrayList<String[]>());
            index = mSections.size() - 1;
        }
        mRows.get(index).add(new String[]{description, value});
    }

    @Override
    protected void clear() {
        mSections.clear();
        mRows.clear();
    }

    @Override
    public boolean isSaveSupported() {
        // A section is only ever added together with its first row, so a non-empty mSections also
        // means at least one row exists.
        return !mSections.isEmpty();
    }

    @Override
    public void saveDataToTxt(PrintWriter out) {
        // Writes each section name, then its rows as "description: value", in the order they were
        // added.
        for (int i = 0; i < mSections.size(); i++) {
            out.println(mSections.get(i) + "\r");
            for (String[] row : mRows.get(i))
                out.println(row[0] + ": " + row[1] + "\r");
        }
    }
}
