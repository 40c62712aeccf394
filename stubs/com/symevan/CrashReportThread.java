// Stand-in for the card-reader SDK's CrashReportThread: files one crash report in the background.
package com.symevan;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CrashReportThread extends Thread {
    /** Every report filed, in order, for tests to read. */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final String report;

    public CrashReportThread(CrashHandler handler, String report) {
        this.report = report;
    }

    @Override
    public void run() {
        Log.e("CrashHandler", report);
        reports.add(report);
    }
}
