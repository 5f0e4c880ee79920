/*
 * Builds the app's single AppCore, but only when the process name matches the package name, so any
 * other process of the package skips SDK setup. The process name comes from /proc first, with an
 * ActivityManager scan as the fallback. A static field holds the attached MainActivity, which
 * AppCore callbacks read to show dialogs and queue requests. Configuration changes reach the core
 * only when one exists.
 */
package com.oe.platform.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Process;

import androidx.multidex.MultiDexApplication;

import com.oe.platform.android.activity.MainActivity;
import com.ws.utils.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class App extends MultiDexApplication {

    private static final String logTag = App.class.getSimpleName();

    /**
     * Set only in onCreate, and stays null in any process whose name differs from the package
     * name.
     */
    private static AppCore core;

    // Currently attached main activity, may be null.
    public static MainActivity currentActivity = null;

    /**
     * Scans the running processes for the entry whose pid matches this process; returns null when
     * the service or the list is unavailable or nothing matches.
     */
    public static String findCurrentProcessName(App app) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> pis = am.getRunningAppProcesses();
        if (pis == null) {
            return null;
        }
          
        for (ActivityManager.RunningAppProcessInfo proInfo : pis) {
            if (proInfo.pid == pid) {
                return proInfo.processName;
            }
        }
        return null;
    }

    public static void resetBleChecker() {
        core.resetBleChecker();
    }

    public static void setCurrentActivity(MainActivity act) {
        currentActivity = act;
    }

    /**
     * The attached activity is finished first so it can run its normal teardown; with no activity
     * attached, the process is killed directly.
     */
    public static void killApp() {
        Activity act = currentActivity;
        if (act != null) {
            act.finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * The first line of /proc/<pid>/cmdline holds the process name; any failure yields null, so
     * onCreate falls back to findCurrentProcessName.
     */
    public static String getProcessName() {
        try {       
            File file = new File("/proc/" + Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            String processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Copied to a local so the null check and the call see the same value; in non-main
        // processes the change is dropped.
        AppCore c = core;
        if (c != null) {
            c.onConfigChanged(newConfig);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String pName = getProcessName();
        if (pName == null) {
            pName = findCurrentProcessName(this);
        }
        Logger.info(logTag, "get " + "process name: " + pName);

        // Only initialize the core in the main process.
        if (pName != null && getPackageName().equals(pName)) {
            // If both lookups fail, the name is null and core stays null.
            core = new AppCore(this);
        }
    }
}
