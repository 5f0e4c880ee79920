/*
 * Base for the app's activities. It starts crash reporting on create, reports app state to
 * CoreData around pause and resume once the SDK is initialized, and re-applies the status bar
 * style after each resume. Styling combines two reflection-based vendor hooks with SDK-level
 * window flags. Each hook returns false on devices that lack the hidden fields or methods, so
 * applyStatusBarStyle can call both unconditionally. setFullScreenFlags is a helper for
 * subclasses.
 */
package com.oe.platform.android.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.oe.platform.android.App;
import com.oe.platform.android.AppCore;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.util.ThemeColors;
import com.ws.up.frame.CoreData;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 基础 Activity 类
 */
public abstract class BaseActivity extends AppCompatActivity {

    private boolean initialized = false;

    /**
     * 设置魅族状态栏 dark 模式
     *
     * @param activity 被设置的Activity
     * @param dark     true for dark mode, false 否则
     * @return true on success, false 否则
     */
    public static boolean setMeizuDarkStatusBar(Activity activity, boolean dark) {
        // Returns false for a null activity or on any reflection failure. Otherwise it reads the
        // hidden static flag and the window's per-window flag field, sets the bit for dark or
        // clears it with AND-NOT while leaving other bits unchanged, and writes the attributes
        // back to the window.
        boolean result = false;
        if (activity != null) {
            try {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);

                int darkFlagValue = darkFlag.getInt(null);
                int flags = meizuFlags.getInt(lp);

                meizuFlags.setInt(lp, dark ? flags | darkFlagValue : flags & ~darkFlagValue);
                activity.getWindow().setAttributes(lp);
                result = true;
            } catch (Exception ignored) {

            }
        }

        return result;
    }

    /**
     * 设置小米状态栏dark模式
     *
     * @param activity 被设置的Activity
     * @param dark     true for dark mode
     * @return true on success
     */
    public static boolean setMiuiDarkStatusBar(Activity activity, boolean dark) {
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            // Looks up the hidden layout-params class by name. setExtraFlags takes a value and a
            // mask, so passing the flag as the mask with either the flag or 0 as the value sets or
            // clears only that one bit. Any failure returns false.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
            Method extraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            extraFlags.invoke(activity.getWindow(), dark ? darkModeFlag : 0, darkModeFlag);
            return true;

        } catch (Exception ignored) {

        }

        return false;
    }

    /**
     * 设置为全屏模式
     */
    protected void setFullScreenFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 设置状态栏颜色
     *
     * @param lightStatusBar dark 模式状态栏，或者亮色。true表示亮色，dark状态栏
     */
    public void applyStatusBarStyle(boolean lightStatusBar) {
        Window window = getWindow();
        if (window == null) return;

        // Both vendor hooks run on every call and their results are ignored; on other devices they
        // just return false.
        setMiuiDarkStatusBar(this, lightStatusBar);
        setMeizuDarkStatusBar(this, lightStatusBar);

        // On M and later the status bar becomes transparent over a layout that extends beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(ThemeColors.opaqueBlack());

            // Replaces the whole system UI visibility with the two layout flags, dropping any bits
            // set earlier.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            if (lightStatusBar) {
                // Reads back the value just set, so the light-status-bar flag is added on top of
                // the two layout flags.
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                getWindow().getDecorView().setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Levels from Lollipop up to, but not including, M get the same transparent,
            // under-the-bar layout. They get no icon-colour flag, which only exists from M.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(ThemeColors.opaqueBlack());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KitKat only offers translucent status and navigation flags.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * 获得页面的名称
     *
     * @return 页面名称，默认为 SimpleName
     */
    public String getPageName() {
        // Subclasses use this as a log tag; the video player logs its speed readings under it.
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up on every activity creation, after the framework's onCreate.
        Fabric.with(this, new Crashlytics());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The state code is sent only once AppCore reports the SDK initialized, and before
        // super.onPause. onResume sends its code after super.onResume.
        if (AppCore.sdkInitialized) {
            CoreData.getInstance().setAppState(4);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppCore.sdkInitialized) {
            CoreData.getInstance().setAppState(3);
        }

        // Runs on every resume, whether or not the SDK is initialized.
        App.resetBleChecker();

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            // Posting to the decor view defers styling until its message queue runs, after
            // onResume returns. AppSettings decides light or dark each time.
            getWindow().getDecorView().post(() -> {
                this.applyStatusBarStyle(AppSettings.isLightStatusBar());
            });
        }
    }

}
