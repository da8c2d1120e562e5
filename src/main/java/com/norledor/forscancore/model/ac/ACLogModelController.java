/*
 * The log of a procedure: its lines, oldest first.
 */
package com.norledor.forscancore.model.ac;

import com.norledor.forscancore.model.LogEntry;

import java.io.PrintWriter;
import java.util.ArrayList;

public class ACLogModelController extends ACBaseModelController {
    /**
     * Entries are appended in arrival order by addLogRecordFromCore and emptied by clear when a
     * clear packet comes.
     */
    public final ArrayList<LogEntry> mLogRecordList = new ArrayList<LogEntry>();

    /**
     * Called by the core for each log line; the severity is kept on the entry, but saving writes
     * only the message.
     */
    public void addLogRecordFromCore(int severity, String message) {
        LogEntry entry = new LogEntry();
        entry.severity = severity;
        entry.message = message;
        mLogRecordList.add(entry);
    }

    @Override
    protected void clear() {
        mLogRecordList.clear();
    }

    @Override
    public boolean isSaveSupported() {
        // Save and clear are offered only while there is at least one entry.
        return !mLogRecordList.isEmpty();
    }

    @Override
    public void saveDataToTxt(PrintWriter out) {
        // Writes one message per line, each ending in \r before println's own line separator.
        for (LogEntry entry : mLogRecordList)
            out.println(entry.message + "\r");
    }
}
