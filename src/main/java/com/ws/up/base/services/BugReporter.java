/*
 * Appends text reports and exception traces to err_rep.log in the app's errReportPath directory
 * through one shared stream. getReportStream opens that stream lazily under a lock and writes a
 * header with the version and device info. writeReport and reportException both go through it.
 * clearReport closes the stream and deletes the file, so the next write starts a fresh file with a
 * new header. IO failures are swallowed, and callers get the stream or null back.
 */
package com.ws.up.base.services;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.utils.DeviceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/** The Bug reporting class for the app
 */
public class BugReporter {

    /** A file for writing reports */
    private static volatile FileOutputStream reportStream;

    /** for Sync methods */
    private static final Object lock = new Object();

    /** Appends a report to the report file */
    public static final FileOutputStream writeReport(final String report) {
        try {
            // When the file cannot be opened, the report is dropped and null is returned.
            if (null != getReportStream())  {
                getReportStream().write("\r\n=======================================================\r\n".getBytes("UTF-8"));
                getReportStream().write("##### A new report: \r\n".getBytes("UTF-8"));

                getReportStream().write(report.getBytes("UTF-8"));
                getReportStream().write("\r\n##### End of the report\r\n".getBytes("UTF-8"));
                // Flushing after each report puts it in the file right away.
                getReportStream().flush();
            }
        } catch (IOException e) {
        }
        return getReportStream();
    }

    public static final FileOutputStream reportException(Throwable ex) {
        ex.printStackTrace();
        try {
            StringBuilder bld = new StringBuilder();
            bld.append(ex.getClass());
            bld.append("\n");
            bld.append(ex.getLocalizedMessage());
            StackTraceElement[] traceElement = ex.getStackTrace();
            // Stack frames are appended one after another after the class and message.
            for (StackTraceElement trcElem : traceElement) bld.append("\n").append(trcElem.toString());
            writeReport(bld.toString());
        } catch (Throwable e) {
        }
        return getReportStream();
    }


    public static final void clearReport() {
        try {
            String url = "http://" +SysConfig.feedbackUrl;

            File dir = CoreData.appContext.getDir(SysConfig.errReportPath, 0);
            File rep = new File(dir.getAbsolutePath() + File.separator + "err_rep.log");
            if (rep.exists()) {
                // Setting the field to null after deleting the file makes getReportStream reopen
                // it and write the header again.
                getReportStream().close();
                rep.delete();
                reportStream = null;
            }
        } catch (IOException e) {
        }

    }


    public static final FileOutputStream getReportStream() {
        try {
            if (null == reportStream) {
                // The check is repeated inside the lock so concurrent first callers open the file
                // only once.
                synchronized (lock) {
                    if (null == reportStream) {
                        try {
                            File rep = getReportFile();
                            // If the file is missing and cannot be created, null is returned and
                            // the next call tries again.
                            if (!rep.exists() && !rep.createNewFile()) {
                                return reportStream;
                            }
                            // The stream is opened in append mode, so content left over from an
                            // earlier process is kept on first open.
                            FileOutputStream stream = new FileOutputStream(rep, true);

                            HashMap<String, String> deviceInfo = new HashMap<>();
                            DeviceInfo.addAppInfo(deviceInfo, CoreData.appContext);

                            stream.write(("* * * ============ BUG REPORT (" + SysConfig.updateInfo.getAppVersion() + ")" + "============== * * *\n").
                                    getBytes("UTF-8"));
                            stream.write("* * * ============ Machine Info ============== * * *\n".getBytes("UTF-8"));
                            stream.write(deviceInfo.toString().getBytes("UTF-8"));
                            stream.write("* * * ============ REPORTS ============== * * *\n".getBytes("UTF-8"));
                            reportStream = stream;
                        } catch (FileNotFoundException e) {

                        }
                    }
                }
            }
        } catch(Throwable th) {

        };
        return reportStream;
    }

    public static File getReportFile() {
        // Builds the same err_rep.log path that clearReport deletes.
        File dir = CoreData.appContext.getDir(SysConfig.errReportPath, 0);
        return new File(dir.getAbsolutePath() + File.separator + "err_rep.log");
    }

}
