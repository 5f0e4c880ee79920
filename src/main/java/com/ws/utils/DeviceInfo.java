/*
 * Gathers device and app details as string maps for reporting. getDeviceInfo builds a new map from
 * Build constants plus a ROM label from getRomName. addAppInfo adds the package version and every
 * readable Build field to a map the caller passes in. getRomName reads the system build.prop and
 * falls back to a getprop query through getSystemProperty.
 */
package com.ws.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DeviceInfo {
    private static String getSystemProperty(String key) {
        String value = "";
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            // Runs getprop in a child process and keeps only the first line of its output;
            // readLine gives null if nothing is printed, and an IOException leaves the empty
            // default.
            process = Runtime.getRuntime().exec("getprop " + key);
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 1024);
            value = bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The child process is destroyed even after a failure, once the reader is closed.
            if (process != null) {
                process.destroy();
            }

        }

        return value;
    }

    public static Map<String, String> getDeviceInfo() {
        Map<String, String> device = new HashMap<String, String>();
        device.put("os", "Android");
        device.put("user", Build.USER);
        device.put("model", Build.MODEL);
        device.put("brand", Build.BRAND);
        device.put("Build", Integer.toString(Build.VERSION.SDK_INT));
        device.put("version", Build.VERSION.RELEASE);
        device.put("id", Build.ID);
        device.put("name", Build.USER);
        // Gives "unknow" when build.prop can't be read or no ROM marker matches.
        device.put("rom", getRomName());

        // These keys are always present but always empty, so readers see a fixed key set.
        device.put("imei", "");

        device.put("mac.eth", "");
        device.put("mac.wifi", "");
        device.put("mac.bt", "");
        return device;
    }

    public static void addAppInfo(Map<String, String> deviceInfo, Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is stored as the text "null", and versionCode is turned
                // into decimal text.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // The null receiver reads static fields only; a non-static field or a null value
                // throws and is skipped by the empty catch, so only fields that can be read reach
                // the map.
                deviceInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取手机系统版本
     */
    private static String getRomName() {
        String rom = "unknow";
        try {
            Properties prop = new Properties();
            FileInputStream stream = null;
            File file = new File(Environment.getRootDirectory(), "build.prop");
            stream = new FileInputStream(file);
            prop.load(stream);
            stream.close();
            // Markers are checked in order MIUI, EMUI, Flyme, then ColorOS, and the first match
            // sets the label.
            if (prop.containsKey("ro.miui.ui.version.code")
                    || prop.containsKey("ro.miui.ui.version.name")) {
                rom = "miui " + prop.getProperty("ro.miui.ui.version.name");
            } else if (prop.containsKey("ro.build.hw_emui_api_level")) {
                rom = "EMUI " + prop.getProperty("ro.build.hw_emui_api_level");
            } else if (prop.containsKey("persist.sys.use.flyme.icon")
                    || prop.containsKey("ro.meizu.setupwizard.flyme")
                    || prop.containsKey("ro.flyme.published")) {
                rom = "Flyme " + prop + " " + prop.getProperty("ro.build.display.id");
            } else {
                // getprop is only run when none of the build.prop markers matched; isEmpty treats
                // a null or empty result alike and keeps "unknow".
                if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom"))) {
                    rom = "coloros";
                }
            }
        } catch (final IOException e) {
            // A missing or unreadable build.prop ends up here and leaves the default label.
            e.printStackTrace();
        }
        return rom;
    }
}
