/*
 * Uncaught-exception handler that stops audio, writes the stack trace of the exception and each of
 * its causes into one string, and gives that string to a CrashReportThread to send. It then waits
 * 25 seconds and kills the process.
 */
package com.symevan;

import com.symevan.utils.AudioUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final void uncaughtException(Thread thread, Throwable ex) {
        AudioUtils.stopAudio(null);

        if (ex != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            do {
                ex.printStackTrace(pw);
                ex = ex.getCause();
            } while (ex != null);
            final String exString = sw.toString();
            pw.close();
            new CrashReportThread(this, exString).start();
        }

        try {
            // The 25-second sleep on the failing thread is the only time the report thread gets
            // before the process is killed; whatever it has not finished by then is lost.
            Thread.sleep(25000);
        } catch (InterruptedException e) {
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
