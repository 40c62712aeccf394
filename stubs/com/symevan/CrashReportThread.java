// Stand-in for the card-reader SDK's CrashReportThread: files one crash report in the background.
package com.symevan;

import android.util.Log;

public class CrashReportThread extends Thread {
    private final String report;

    public CrashReportThread(CrashHandler handler, String report) {
        this.report = report;
    }

    @Override
    public void run() {
        Log.e("CrashHandler", report);
    }
}
