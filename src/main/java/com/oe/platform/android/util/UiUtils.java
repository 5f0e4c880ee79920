/*
 * Static helpers that the app's screens call to format times and durations, read resources and
 * preferences, show toasts and dialogs, and summarise device and network status. init must run
 * first. It stores the context that resource, preference and system-service lookups go through. It
 * also stores the Handler that toasts, delayed posts and the pending-task flush are sent to, and
 * creates the one Toast object that every toast call reuses. Background work goes to TaskPool's
 * serial pool, and results that touch views come back through the Handler or
 * Activity.runOnUiThread.
 */
package com.oe.platform.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.util.Util;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.activity.CaptureActivity;
import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.constant.MallUrlBuilder;
import com.oe.platform.android.styles.sim.SimAddDevice;
import com.oe.platform.android.styles.sim.SimNetlistFragment;
import com.oe.platform.android.styles.sim.BbsFragment;
import com.oe.platform.android.styles.sim.SimBrowserFragment;
import com.oe.platform.android.support.IdRunnable;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.peldebex.widget.dialog.MessageDialog;
import com.ws.up.base.comm.BleManager;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.ui.config.UiFeedbackHelper;
import com.ws.utils.HexCodec;
import com.ws.utils.TaskPool;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.http.HttpCallback;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;
import com.ws.utils.http.HttpResponse;
import com.ws.utils.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class UiUtils {

    /**
     * Set once by init. Every resource, preference and system-service helper dereferences it, so
     * calling them before init throws NullPointerException.
     */
    private static Context appContext;
    /**
     * Handler given to init. Toasts, post, postDelayed and the pending-task flush all run on its
     * thread.
     */
    private static Handler handler;
    /**
     * Makes init one-shot: later calls keep the first handler, context and toast.
     */
    private static boolean initialized;
    /**
     * One Toast reused for every message, so a new text replaces the one on screen instead of
     * queueing another.
     */
    private static Toast toast;

    /**
     * Tasks gathered by addPendingTask until the scheduled flush runs; they keep their insertion
     * order.
     */
    private static final ArrayList<IdRunnable> pendingTasks = new ArrayList<>();
    /**
     * Non-null while a flush is scheduled; addPendingTask checks it so it does not schedule a
     * second one.
     */
    private static Runnable pendingFlush = null;

    public interface CategoryClickListener {
        void onItemClick(CategoryItem item);
    }

    /**
     * One entry of the guide list: icon, title and description resources, a tag naming the local
     * tip page, and a path fragment for the mall page.
     */
    public static class CategoryItem {
        public final int iconRes;
        public final int titleRes;
        public final int descRes;
        public final String tag, url;

        /**
         * Arguments go in the order icon, title, description: descTextRes ends up in titleRes and
         * sensorRes in descRes, whatever their names say.
         */
        public CategoryItem(int iconRes, int descTextRes, int sensorRes, String tag, String url) {
            this.iconRes = iconRes;
            this.titleRes = descTextRes;
            this.descRes = sensorRes;
            this.tag = tag;
            this.url = url;
        }
    }

    /**
     * Looks up the row's three views once so binding does not search the view tree again.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name, desc;

        public CategoryViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.ivIcon);
            name = (TextView) view.findViewById(R.id.tvName);
            desc = (TextView) view.findViewById(R.id.tvDesc);
        }
    }

    /**
     * Shows a fixed set of nine categories built in the constructor. Their order is the row order,
     * and the position passed to onBindViewHolder indexes the list directly.
     */
    public static class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        final private LayoutInflater inflater;
        final private ArrayList<CategoryItem> items = new ArrayList<>();

        private CategoryClickListener listener = null;

        public CategoryAdapter(LayoutInflater layoutInflater) {
            inflater = layoutInflater;
            // Each tag needs a matching tips/<tag>.html asset, because the guide dialog builds
            // that path from it. The url strings are later handed to MallUrlBuilder unchanged.
            items.add(new CategoryItem(R.drawable.icon_light_off, R.string.category_light, R.string.desc_light, "light", "#/main/category?param=%7B%22name%22%3A%22%E7%81%AF%E5%85%B7%22,%22cataId%22%3A%225b1b7ab3882a3d000517a5f2%22%7D"));
            items.add(new CategoryItem(R.drawable.icon_curtain_normal, R.string.category_curtain, R.string.desc_curtain, "curtain", "#/main/category?param=%7B%22name%22%3A%22%E7%AA%97%E5%B8%98%22,%22cataId%22%3A%225b1b88f0882a3d000534a62e%22%7D"));
            items.add(new CategoryItem(R.drawable.icon_remote, R.string.category_remote, R.string.desc_remote, "remote", "#/main/category?param=%7B%22name%22%3A%22%E9%81%A5%E6%8E%A7%22,%22cataId%22%3A%225b1b88a4882a3d000640ad8a%22%7D"));
            items.add(new CategoryItem(R.drawable.webcam_normal, R.string.category_camera, R.string.desc_camera, "camera", "#/main/classify"));
            items.add(new CategoryItem(R.drawable.icon_plug_1_off, R.string.category_socket, R.string.desc_socket, "plug", "#/main/category?param=%7B%22name%22%3A%22%E6%8F%92%E5%BA%A7%22,%22cataId%22%3A%225b1b881b882a3d000534a624%22%7D"));
            items.add(new CategoryItem(R.drawable.icon_universal_remote, R.string.category_ir_remote, R.string.desc_ir_remote, "irRemote", "#/main/category?param=%7B%22name%22%3A%22%E9%81%A5%E6%8E%A7%22,%22cataId%22%3A%225b1b88a4882a3d000640ad8a%22%7D"));
            items.add(new CategoryItem(R.drawable.icon_gateway, R.string.category_gateway, R.string.desc_gateway, "gateway", "#/main/prodDetail?pId=5b7c0357882a3d07a44b82ab"));
            items.add(new CategoryItem(R.drawable.icon_pyroelec_infra, R.string.category_body_sensor, R.string.desc_body_sensor, "bodySensor", "#/main/category?param={\"name\":\"传感器\",\"cataId\":\"5b1b88fe882a3d000534a630\"}"));
            items.add(new CategoryItem(R.drawable.icon_door_sensor, R.string.category_door_sensor, R.string.desc_door_sensor, "doorSensor", "#/main/category?param={\"name\":\"传感器\",\"cataId\":\"5b1b88fe882a3d000534a630\"}"));
        }

        /**
         * May be set after rows are bound, because the click lambda reads the field at click time.
         * A null listener makes clicks do nothing, without an error.
         */
        public void setOnItemClickListener(CategoryClickListener l) {
            listener = l;
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder vh, int position) {
            CategoryItem item = items.get(position);
            // The item is captured on each bind, so a recycled holder reports the item of its
            // latest position.
            vh.itemView.setOnClickListener((v) -> {
                if (listener != null)
                    listener.onItemClick(item);
            });
            vh.icon.setImageResource(item.iconRes);
            vh.name.setText(item.titleRes);
            vh.desc.setText(item.descRes);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself. The
            // layout must contain ivIcon, tvName and tvDesc for CategoryViewHolder.
            View itemView = inflater.inflate(R.layout.item_guide, parent, false);
            return new CategoryViewHolder(itemView);
        }
    }

    /**
     * Called by showBottomDialog after the dialog is shown and padded but before its bottom-sheet
     * layout parameters are applied. A listener can fill in views there, but gravity and width set
     * in it are overwritten afterwards.
     */
    public interface DialogReadyListener {
        void onDialogReady(Dialog dialog, Window window);
    }

    /**
     * Batches tasks. The first call in a quiet period schedules a flush 500 ms later on the
     * handler, and calls inside that window only append. For example, tasks added at 0, 200 and
     * 450 ms all start together at about 500 ms, in insertion order, one after another on the
     * serial pool.
     */
    public static void addPendingTask(IdRunnable r) {
        pendingTasks.add(r);
        if (pendingFlush == null) {
            pendingFlush = () -> {
                // Cleared before copying, so a task added from here on schedules a fresh flush
                // instead of waiting in the list with no flush pending.
                pendingFlush = null;
                // The snapshot lets pendingTasks be cleared and refilled while the copied batch is
                // still running on the pool.
                ArrayList<IdRunnable> tasks = new ArrayList<>(pendingTasks);
                pendingTasks.clear();
                TaskPool.getSerialPool().execute(() -> {
                    for (int i = 0; i < tasks.size(); i++)
                        tasks.get(i).run();
                });
            };
            handler.postDelayed(pendingFlush, 500);
        }
    }

    /**
     * Cancels the shared toast. toast is only created by init, so this throws before init.
     */
    public static void cancelToast() {
        toast.cancel();
    }

    /**
     * Sends an asynchronous GET with the default headers; the outcome, success or failure, arrives
     * only through callback.
     */
    public static void checkReachability(HttpCallback callback) {
        HttpRequest req = new HttpRequest(HttpMethod.GET, System.getProperty("standin.reachability.url", "https://api.vendor.example/reachability"), HttpRequest.defaultHeaders());
        HttpManager.getInstance().send(req, callback);
    }

    /**
     * Converts with the application context's display density and truncates toward zero: 10 dp at
     * density 2.75 gives 27.5, returned as 27.
     */
    public static int dpToPx(float dp) {
        Resources r = appContext.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Uses the default locale with medium date style and short time style.
     */
    public static String formatDateTime(long timestampMs) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(timestampMs);
    }

    /**
     * Appends formatRelativeTime's text to the absolute date-time, so the relative part depends on
     * the clock at call time.
     */
    public static String formatDateTimeWithRelative(long timestampMs) {
        return formatDateTime(timestampMs) + " (" + formatRelativeTime(timestampMs) + ")";
    }

    public static String formatDate(long timestamp) {
        // Uses the default locale's default date style, with no time part.
        return DateFormat.getDateInstance().format(timestamp);
    }

    /**
     * Splits the interval into whole days and the remaining whole hours; minutes and seconds are
     * dropped. Example: 90,000,000 ms is 1 day (86,400,000 ms) plus 3,600,000 ms, which is 1 hour,
     * giving "1" + day_singular + "1" + hour_singular. An interval under one hour, or a negative
     * one, yields an empty string.
     */
    public static String formatDuration(long timestampInterval) {
        // The day length 86,400,000 fits in int, and dividing a long by it keeps the arithmetic in
        // long.
        long dayN = timestampInterval / (1000 * 60 * 60 * 24);
        long hourN = (timestampInterval - dayN * 1000 * 60 * 60 * 24) / (1000 * 60 * 60);

        StringBuilder timeString = new StringBuilder();
        if (dayN > 0) {
            timeString.append(dayN);
            timeString.append(getStringRes(dayN > 1 ? R.string.days : R.string.day_singular));
        }
        if (hourN > 0) {
            timeString.append(hourN);
            timeString.append(getStringRes(hourN > 1 ? R.string.hours : R.string.hour_singular));
        }
        return timeString.toString();
    }

    /**
     * Picks the largest unit whose threshold the difference reaches and truncates. Example: a time
     * 150,000 ms in the past is under an hour, so 150,000 / 60,000 = 2 goes to minute_ago. A time
     * 90,000,000 ms in the future gives day_later with 1. Anything within one minute either way is
     * "now".
     */
    public static String formatRelativeTime(long time) {
        long timeDifference = System.currentTimeMillis() - time;
        if (timeDifference >= 0) {
            if (timeDifference < 1000 * 60) return getStringRes(R.string.now);
            if (timeDifference < 1000 * 60 * 60) // 60 minutes
                return formatString(R.string.minute_ago, timeDifference / (1000 * 60));
            if (timeDifference < 1000 * 60 * 60 * 24) // 24 hours
                return formatString(R.string.hour_ago, timeDifference / (1000 * 60 * 60));
            return formatString(R.string.day_ago, timeDifference / (1000 * 60 * 60 * 24));
        } else {
            // Future times mirror the past branch, using the *_later strings.
            timeDifference = Math.abs(timeDifference);
            if (timeDifference < 1000 * 60) return getStringRes(R.string.now);
            if (timeDifference < 1000 * 60 * 60) // 60 minutes
                return formatString(R.string.minute_later, timeDifference / (1000 * 60));
            if (timeDifference < 1000 * 60 * 60 * 24) // 24 hours
                return formatString(R.string.hour_later, timeDifference / (1000 * 60 * 60));
            return formatString(R.string.day_later, timeDifference / (1000 * 60 * 60 * 24));
        }
    }

    /**
     * Index 0 is Monday and index 6 is Sunday. Each selected day is followed by a space, so a
     * non-empty result ends with a space and an all-false array gives an empty string. Example:
     * {true,false,true,false,false,false,false} gives monday + " " + wednesday + " ".
     */
    public static CharSequence formatWeekdays(boolean[] binaryWeekdays) {
        if (binaryWeekdays == null || binaryWeekdays.length != 7)
            throw new IllegalArgumentException("weekly == null || weekly.length != 7");
        StringBuilder sb = new StringBuilder();
        if (binaryWeekdays[0]) {
            sb.append(getStringRes(R.string.monday));
            sb.append(" ");
        }
        if (binaryWeekdays[1]) {
            sb.append(getStringRes(R.string.tuesday));
            sb.append(" ");
        }
        if (binaryWeekdays[2]) {
            sb.append(getStringRes(R.string.wednesday));
            sb.append(" ");
        }
        if (binaryWeekdays[3]) {
            sb.append(getStringRes(R.string.thursday));
            sb.append(" ");
        }
        if (binaryWeekdays[4]) {
            sb.append(getStringRes(R.string.friday));
            sb.append(" ");
        }
        if (binaryWeekdays[5]) {
            sb.append(getStringRes(R.string.saturday));
            sb.append(" ");
        }
        if (binaryWeekdays[6]) {
            sb.append(getStringRes(R.string.sunday));
            sb.append(" ");
        }
        return sb.toString();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Uses the one-argument Resources.getColor, which ignores any theme.
     */
    public static int getColor(int id) {
        Resources r = appContext.getResources();
        return r.getColor(id);
    }

    public static Drawable getDrawable(int id) {
        return appContext.getResources().getDrawable(id);
    }

    /**
     * Builds the cache key from the URL with sha256 and looks it up in a disk cache in the app's
     * cache directory, under image_manager_disk_cache. Returns null when there is no entry or when
     * opening the cache throws IOException.
     */
    public static File getCachedImageFile(String url) {
        String key = sha256(url, EmptySignature.obtain());
        File f = new File(appContext.getCacheDir(), "image_manager_disk_cache");
        try {
            DiskLruCache cache = DiskLruCache.open(f, 1, 1, 262144000L);
            try {
                DiskLruCache.Value value = cache.get(key);
                if (value != null)
                    return value.getFile(0);
            } finally {
                cache.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * These getters and the matching putters open the named private preferences file on every
     * call. A missing key gives defaultValue.
     */
    public static boolean getPrefBoolean(String prefName, String name, boolean defaultValue) {
        SharedPreferences p = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return p.getBoolean(name, defaultValue);
    }

    public static int getPrefInt(String prefName, String name, int defaultValue) {
        SharedPreferences p = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return p.getInt(name, defaultValue);
    }

    public static long getPrefLong(String prefName, String name, long defaultValue) {
        SharedPreferences p = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return p.getLong(name, defaultValue);
    }

    public static String getPrefString(String prefName, String name, String defaultValue) {
        SharedPreferences p = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return p.getString(name, defaultValue);
    }

    /**
     * Returns -1 when no WindowManager is available; otherwise returns the default display's width
     * in pixels.
     */
    public static int getScreenWidth() {
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null)
            return -1;
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Resolves against the application context, so it follows that context's configuration, not a
     * particular activity's.
     */
    public static String getStringRes(int res) {
        return appContext.getResources().getString(res);
    }

    /**
     * mutate gives this Drawable its own state, so the tint does not spread to other Drawables
     * loaded from the same resource.
     */
    public static Drawable getTintedDrawable(int drawableRes, int tintColor) {
        Resources r = appContext.getResources();
        Drawable d = r.getDrawable(drawableRes).mutate();
        d = tintDrawable(tintColor, d);
        return d;
    }

    /**
     * Returns the value produced by DrawableCompat.wrap rather than the input; callers must use the
     * returned Drawable.
     */
    public static Drawable tintDrawable(int tintColor, Drawable drawable) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, tintColor);
        return wrapped;
    }

    /**
     * windowToken comes from the view that holds focus. A null InputMethodManager makes this a
     * no-op.
     */
    public static void hideKeyboard(IBinder windowToken) {
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im == null)
            return;
        im.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Only the first call has an effect. The toast is created here with empty text, so later show
     * calls only change its text and duration.
     */
    public static void init(Handler mainHandler, Context context) {
        if (initialized)
            return;
        handler = mainHandler;
        appContext = context;
        initialized = true;

        toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
    }

    /**
     * The dialog is shown before its window is read, because the window's decor and attributes are
     * set up by then. If getWindow returns null, the dialog stays shown but the caller gets null.
     * Otherwise the dialog is pinned to the bottom at full width and wrap-content height, slightly
     * translucent, with the BottomAnimation transition, and closes on an outside touch.
     */
    public static Dialog showBottomDialog(Activity context, int res, DialogReadyListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setView(res);
        Dialog dlg = b.create();
        dlg.show();

        Window window = dlg.getWindow();
        if (window == null)
            return null;
        // Removing the decor padding and painting the decor white lets the content reach the
        // screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setBackgroundColor(0xFFFFFFFF);
        if (listener != null)
            listener.onDialogReady(dlg, window);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.98f;
        lp.gravity = Gravity.BOTTOM;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.BottomAnimation);
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    /**
     * Reuses showBottomDialog and only overrides the outside-touch flag; a null result is passed
     * through.
     */
    public static Dialog showBottomDialogCancelable(Activity context, int res, boolean cancelable, DialogReadyListener listener) {
        final Dialog dlg = showBottomDialog(context, res, listener);
        if (dlg != null)
            dlg.setCanceledOnTouchOutside(cancelable);
        return dlg;
    }

    public static void showShortToast(final String text) {
        showToastText(text, false);
    }

    public static void showShortToastRes(final int textRes) {
        showToastRes(textRes, false);
    }

    /**
     * All these overloads go through the WithDuration variants, which post to the handler, so they
     * can be called from any thread.
     */
    public static void showToastText(final String text, final boolean longTime) {
        showToastWithDuration(text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(String text, int duration) {
        // Runs on the handler's thread; setText on the shared toast replaces whatever it showed
        // before.
        Runnable run = () -> {
            toast.setText(text);
            toast.setDuration(duration);
            toast.show();
        };
        handler.post(run);
    }

    public static void showToastRes(final int textRes, final boolean longTime) {
        final int duration = longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        showToastResWithDuration(textRes, duration);
    }

    /**
     * Same as showToastWithDuration, but the string resource is resolved when the posted task
     * runs.
     */
    public static void showToastResWithDuration(int res, int duration) {
        Runnable run = () -> {
            toast.setText(res);
            toast.setDuration(duration);
            toast.show();
        };
        handler.post(run);
    }

    /**
     * Starts from the framework's config_showNavigationBar resource when it exists, then lets the
     * qemu.hw.mainkeys system property override it: "1" means no bar and "0" means a bar. A
     * reflection failure leaves the resource value. The result is false when neither source is
     * found.
     */
    public static boolean hasNavigationBar(Activity context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is not public API, so it is reached by reflection. Calling invoke
            // on a static method ignores the receiver argument.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }

        return hasNavigationBar;
    }

    /**
     * Starts a VIEW intent from App.currentActivity; when no activity is current nothing happens.
     * Nothing checks that an app can handle the URI.
     */
    public static void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        Activity a = App.currentActivity;
        if (a == null)
            return;
        a.startActivity(it);
    }

    /**
     * Runs on the handler's thread; postDelayed takes its delay in milliseconds.
     */
    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable r, long delay) {
        handler.postDelayed(r, delay);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * right after this sees the new value.
     */
    public static void putPrefBoolean(String prefName, String name, boolean v) {
        SharedPreferences.Editor e = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putBoolean(name, v);
        e.apply();
    }

    public static void putPrefInt(String prefName, String name, int v) {
        SharedPreferences.Editor e = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putInt(name, v);
        e.apply();
    }

    public static void putPrefLong(String prefName, String name, long v) {
        SharedPreferences.Editor e = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putLong(name, v);
        e.apply();
    }

    public static void putPrefString(String prefName, String name, String v) {
        SharedPreferences.Editor e = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        e.putString(name, v);
        e.apply();
    }

    /**
     * Unlike postDelayed, the runnable runs on TaskPool's serial pool, not on the handler thread.
     */
    public static void runDelayed(Runnable r, long delay) {
        TaskPool.getSerialPool().executeDelayed(r, delay);
    }

    // Runs on the serial pool when called from the main thread, otherwise runs directly.
    public static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            TaskPool.getSerialPool().execute(r);
        else
            r.run();
    }

    /**
     * args fill the resource's format placeholders in order, as String.format does.
     */
    public static String formatString(final int res, Object... args) {
        return appContext.getResources().getString(res, args);
    }

    /**
     * Hashes the UTF-8 bytes of origin and passes the digest object to key.updateDiskCacheKey
     * before finishing it. The finished bytes are then converted with Util.sha256BytesToHex. Returns null if SHA-256 or UTF-8 is
     * unavailable; a null origin or key throws.
     */
    public static String sha256(final String origin, final Key key) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("SHA-256");
            mdEnc.update(origin.getBytes("UTF-8"));
            key.updateDiskCacheKey(mdEnc);
            return Util.sha256BytesToHex(mdEnc.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Widens without sign extension: (byte) 0xF0, which is -16, becomes 240.
     */
    public static int unsignedByte(final byte a) {
        return a & 0xff;
    }

    /**
     * Does nothing without an activity, and shows the select-network prompt instead when no
     * network is selected. The dialog has two pages: a category list and a WebView with tips for
     * the chosen category. link holds the mall path for the current page and is read by the Buy
     * button. It starts at the general classify path and follows the chosen category.
     */
    public static void showAddGuideDialog(final BaseFragment baseFragment) {
        final FragmentActivity activity = baseFragment.getActivity();
        if (activity == null)
            return;
        if (CoreData.getInstance().getCurrentNetwork() == null) {
            showNotSelectNetworkDialog();
            return;
        }
        final UnsignedConversions.ObjectRef<String> link = new UnsignedConversions.ObjectRef<>("#/main/classify");
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(R.layout.dialog_add_guide);
        final AlertDialog dialog = builder.create();
        // Views are looked up when the dialog is shown, because AlertDialog installs the custom
        // layout only then.
        dialog.setOnShowListener((DialogInterface dialog_) -> {
            Window window = dialog.getWindow();
            final ViewPager body = (ViewPager) window.findViewById(R.id.pager);
            final View headerLeft = window.findViewById(R.id.ivBack);
            final TextView headerTitle = (TextView) window.findViewById(R.id.tvTitle);

            // Going back from the tips page hides the back arrow and restores the title. It also
            // returns to page 0 and resets link to the general path, so Buy opens the category
            // overview.
            View.OnClickListener hl2Category = (View v) -> {
                headerLeft.setVisibility(View.INVISIBLE);
                headerLeft.setClickable(false);
                headerTitle.setText(R.string.add_guides);
                body.setCurrentItem(0, true);
                link.value = "#/main/classify";
            };

            // The back arrow starts disabled because the dialog opens on the list page; a category
            // click enables it.
            headerLeft.setClickable(false);
            headerLeft.setOnClickListener(hl2Category);
            window.findViewById(R.id.ivClose).setOnClickListener((v -> dialog.dismiss()));
            // Each action dismisses the dialog first and then opens its target screen from the
            // fragment.
            window.findViewById(R.id.tvBBS).setOnClickListener(v -> {
                dialog.dismiss();
                baseFragment.openFragment(BbsFragment.class);
            });
            // Buy reads link at click time, so it opens the mall page for the page being shown:
            // the general path on the list, or the category's own path on a tips page.
            window.findViewById(R.id.tvBuy).setOnClickListener((v -> {
                dialog.dismiss();
                Bundle args = new Bundle();
                args.putString("url", MallUrlBuilder.mallUrl(link.value));
                baseFragment.openFragmentWith(SimBrowserFragment.class, args);
            }));
            window.findViewById(R.id.tvBle).setOnClickListener((v -> {
                dialog.dismiss();
                baseFragment.openFragment(SimAddDevice.class);
            }));
            // Requests the camera permission through PermissionRequester before starting CaptureActivity for
            // a result with request code 12345, which the activity must match in onActivityResult.
            // The other branch shows a message that the camera is needed.
            window.findViewById(R.id.tvQr).setOnClickListener((v) -> {
                dialog.dismiss();
                new app.permission.PermissionRequester(baseFragment).requestEach(Manifest.permission.CAMERA).subscribe(
                        (io.reactivex.functions.Consumer<app.permission.Permission>) permission -> {
                            if (permission.granted) {
                                Intent it = new Intent(activity, CaptureActivity.class);
                                activity.startActivityForResult(it, 12345);
                            } else {
                                baseFragment.showConfirmDialog(getStringRes(R.string.need_camera_to_scan_qrcode));
                            }
                        });
            });
            // Pages are built on demand; webView stays null until page 1 has been instantiated.
            body.setAdapter(new PagerAdapter() {

                private RecyclerView recyclerView = null;
                private WebView webView = null;

                @Override
                public int getCount() {
                    return 2;
                }

                @SuppressLint("SetJavaScriptEnabled")
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    View pagerView;
                    if (position == 0) {
                        recyclerView = new RecyclerView(activity);
                        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                        recyclerView.addItemDecoration(createHorizontalDivider(activity));
                        CategoryAdapter adapter = new CategoryAdapter(baseFragment.getLayoutInflater());
                        recyclerView.setAdapter(adapter);
                        // A click loads the tip page only if the WebView already exists; ViewPager
                        // by default also builds the page next to the current one, so it normally
                        // does. The language is "cn" when the selected language's country is CN,
                        // ignoring case, and "en" otherwise; for example, tag light with a CN
                        // locale loads tips/light.html?lang=cn. The click then switches to page 1,
                        // enables back, shows the category title and points link at the category's
                        // mall path.
                        adapter.setOnItemClickListener((
                                final CategoryItem item) -> {
                            if (webView != null) {
                                String lang = Global.languageOptions.get(Global.getLanguage()).locale.getCountry();
                                if ("CN".equalsIgnoreCase(lang))
                                    lang = "cn";
                                else
                                    lang = "en";
                                webView.loadUrl("file:///android_asset/tips/" + item.tag + ".html" + "?lang=" + lang);
                            }
                            body.setCurrentItem(1, true);
                            headerLeft.setClickable(true);
                            headerLeft.setVisibility(View.VISIBLE);
                            headerTitle.setText(item.titleRes);
                            link.value = item.url;
                        });
                        recyclerView.setVerticalScrollBarEnabled(true);
                        pagerView = recyclerView;
                    } else {
                        // JavaScript is enabled for the local tip pages.
                        webView = new WebView(activity);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        });
                        // The very long fade duration keeps the scrollbar visible.
                        webView.setScrollBarFadeDuration(1000000);
                        pagerView = webView;
                    }
                    // Both pages fill the pager.
                    pagerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    container.addView(pagerView);

                    return pagerView;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // instantiateItem returns the page view itself as the key, so an identity
                    // comparison is enough.
                    return view == object;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
        });
        dialog.show();
    }

    /**
     * Despite the name, uses DividerItemDecoration.VERTICAL, which draws horizontal lines between
     * the rows of a vertical list, using the line drawable. createVerticalDivider is the mirror
     * case for horizontal lists and uses vline.
     */
    public static DividerItemDecoration createHorizontalDivider(Context context) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.line);
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(drawable);
        return divider;
    }

    public static RecyclerView.ItemDecoration createVerticalDivider(Context context) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.vline);
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL);
        divider.setDrawable(drawable);
        return divider;
    }

    /**
     * The closed spinner uses custom_spinner_layout, and the drop-down rows use the platform's
     * simple_spinner_dropdown_item.
     */
    public static ArrayAdapter<String> createSpinnerAdapter(Activity context, String[] items) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, R.layout.custom_spinner_layout, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return spinnerAdapter;
    }

    /**
     * Collects connectivity details as text, then shows them in a MessageDialog on the activity's
     * UI thread. Returns without showing anything when there is no activity or no selected
     * network.
     */
    public static void showNetworkInfo(final BaseFragment baseFragment) {
        final FragmentActivity activity = baseFragment.getActivity();
        if (activity == null)
            return;
        final WeakReference<Activity> weak = new WeakReference<>(activity);
        final GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        if (network == null)
            return;
        // From the main thread this work goes to the serial pool, which is why showing the dialog
        // below goes back through runOnUiThread.
        runOnMainThread(() -> {
            final StringBuilder msgBuilder = new StringBuilder();
            String phoneWifiIp = NetworkUtil.getWifiIpAddress();
            msgBuilder.append(NetworkUtil.isNetworkAvailable(appContext) ? getStringRes(R.string.phone_connected_server) : getStringRes(R.string.phone_not_connect_internet));
            msgBuilder.append("\n");

            // Without a Wi-Fi IP the broadcast lookup is skipped. A lookup that fails or throws
            // still adds one line saying so.
            if (phoneWifiIp != null) {
                String phoneWifiBroadcastIp;
                msgBuilder.append(getStringRes(R.string.phone_wifi_ip));
                msgBuilder.append(phoneWifiIp);
                msgBuilder.append("\n");
                try {
                    phoneWifiBroadcastIp = NetworkUtil.getBroadcastAddress();
                    if (phoneWifiBroadcastIp != null) {
                        msgBuilder.append(getStringRes(R.string.phone_wifi_broadcast_address));
                        msgBuilder.append(phoneWifiBroadcastIp);
                    } else {
                        msgBuilder.append(getStringRes(R.string.get_phone_broadcast_address_failed));
                    }
                    msgBuilder.append("\n");
                } catch (Exception e) {
                    e.printStackTrace();
                    msgBuilder.append(getStringRes(R.string.get_phone_broadcast_address_failed));
                    msgBuilder.append("\n");
                }
            }
            // Devices of type 2 are treated as gateways. A gateway without a config is skipped,
            // and one line is added for each of its host entries that has an IP address.
            List<NetworkConfig.DeviceBaseConfig> gateways = network.getConfigsOfType(2);
            for (int i = 0; i < gateways.size(); i++) {
                NetworkConfig.DeviceBaseConfig gwConfig = gateways.get(i);
                UniId gwId = gwConfig == null ? null : gwConfig.devId;
                if (gwConfig == null)
                    continue;
                boolean hasIpAddress = false;
                // A gateway may have several host entries; null entries and those without an IP
                // are skipped.
                for (NetworkConfig.DeviceEventList gwHost : network.getPeerLinks(gwId)) {
                    if (gwHost == null)
                        continue;
                    if (gwHost.hostAddr == null)
                        continue;
                    CommAddr.IpAddr ip = gwHost.hostAddr.getIpAddr();
                    if (ip == null)
                        continue;
                    msgBuilder.append(gwConfig.deviceName);
                    msgBuilder.append(" ");
                    msgBuilder.append(getStringRes(R.string.ip_address));
                    msgBuilder.append(ip.toString());
                    msgBuilder.append("\n");
                    hasIpAddress = true;
                }
                if (hasIpAddress) {
                    // The MAC is taken from the gateway's shrunk id: its value is written as hex
                    // characters, decoded to bytes, and printed only when exactly six bytes
                    // result. Example: 0x112233445566 gives "11:22:33:44:55:66". The hex is
                    // zero-padded to twelve digits, so leading zero bytes are kept.
                    byte[] macBytes = HexCodec.fromHexChars(String.format("%012x", gwId.toShrunk().getValue()).toCharArray());
                    if (macBytes.length == 6) {
                        final String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macBytes[0], macBytes[1], macBytes[2],
                                macBytes[3], macBytes[4], macBytes[5]);
                        msgBuilder.append(gwConfig.deviceName);
                        msgBuilder.append(" ");
                        msgBuilder.append(getStringRes(R.string.mac_address));
                        msgBuilder.append(mac);
                        msgBuilder.append("\n");
                    }
                }
            }

            // Checks the weak reference so that no dialog is started once the activity has been
            // collected.
            Activity act = weak.get();
            if (act == null)
                return;
            act.runOnUiThread(() -> {
                if (act.isFinishing())
                    return;
                MessageDialog dialog = new MessageDialog(act);
                final String desc = msgBuilder.toString();
                dialog.setTitle(R.string.wifi_information);
                dialog.setMessage(desc);
                dialog.setCancelVisible(false);
                dialog.setButtonListener((dialog_, which) -> {
                    dialog_.dismiss();
                });
                dialog.show();
            });
        });
    }

    /**
     * Same flow as showNetworkInfo, listing each Bluetooth bridge that has a device.
     */
    public static void showBluetoothInfo(final BaseFragment baseFragment) {
        final FragmentActivity activity = baseFragment.getActivity();
        if (activity == null)
            return;
        final WeakReference<Activity> weak = new WeakReference<>(activity);
        final GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
        if (network == null)
            return;
        runOnMainThread(() -> {
            final StringBuilder msgBuilder = new StringBuilder();
            // Numbers start at 1 and advance only for bridges that are listed, so skipped entries
            // leave no gaps: bridges [a, null, b] print as 1 and 2.
            int count = 1;
            for (MeshLan.Bridge bridge : network.getMeshDevices()) {
                if (bridge == null)
                    continue;
                BleManager.BleDevice device = bridge.device;
                if (device == null)
                    continue;
                String address = device.getAddress();
                NetworkConfig.DeviceBaseConfig gwConfig = network.getConfigOrLocal(bridge.uniId);
                msgBuilder.append(formatString(R.string.bluetooth_connecting_address, count++));
                msgBuilder.append(address);
                // The configured device name is added in brackets when the bridge's id has a
                // config.
                if (gwConfig != null) {
                    msgBuilder.append("(");
                    msgBuilder.append(gwConfig.deviceName);
                    msgBuilder.append(")");
                }
                msgBuilder.append("\n");
            }
            Activity act = weak.get();
            if (act == null)
                return;
            act.runOnUiThread(() -> {
                if (act.isFinishing())
                    return;
                MessageDialog dialog = new MessageDialog(act);
                final String desc = msgBuilder.toString();
                dialog.setTitle(R.string.bluetooth_information);
                dialog.setMessage(desc);
                dialog.setCancelVisible(false);
                dialog.setButtonListener((dialog_, which) -> {
                    dialog_.dismiss();
                });
                dialog.show();
            });
        });
    }

    /**
     * Decodes the cover on the serial pool and posts the result to the handler, falling back to
     * default_music_cover when the file has no picture. A null track or view does nothing. The
     * view is held weakly, so a closed screen is not kept alive for the decode.
     */
    public static void loadMusicCover(MusicController.Track track, ImageView cover) {
        if (track == null)
            return;
        if (cover == null)
            return;
        final WeakReference<ImageView> weak = new WeakReference<>(cover);
        TaskPool.getSerialPool().execute(() -> {
            final Bitmap cover_ = loadVideoCover(track.path);
            ImageView cover_act = weak.get();
            if (cover_act == null)
                return;
            if (cover_ != null)
                handler.post(() -> cover_act.setImageBitmap(cover_));
            else
                handler.post(() -> cover_act.setImageResource(R.drawable.default_music_cover));
        });
    }

    /**
     * Reads the picture embedded in a media file's metadata. Returns null when there is none or
     * when setDataSource or decoding throws; the retriever is released in every case.
     */
    public static Bitmap loadVideoCover(String videoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mmr.setDataSource(videoPath);
            byte[] cover = mmr.getEmbeddedPicture();
            if (cover != null)
                bitmap = BitmapFactory.decodeByteArray(cover, 0, cover.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Posted to the handler and shown on App.currentActivity; does nothing if no activity is
     * current. Closing the dialog, by OK or any other way, opens the network list from the
     * activity's current fragment.
     */
    public static void showNotSelectNetworkDialog() {
        handler.post(() -> {
            final MainActivity activity = App.currentActivity;
            if (activity == null)
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.cozy_tips);
            builder.setMessage(R.string.not_select_network);
            builder.setOnDismissListener((dialog) -> {
                BaseFragment f = activity.getCurrentFragment();
                if (f != null) {
                    f.openFragment(SimNetlistFragment.class);
                }
            });
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();
        });
    }

    /**
     * Shows the status and error codes followed by a fixed checklist: missing internet permission,
     * Wi-Fi trouble, mobile broadband trouble and a tip to reset the connection. response must not
     * be null.
     */
    public static void showConnectionError(Context context, HttpResponse response, int errorCode) {
        final MessageDialog messageDialog = new MessageDialog(context);
        final String message = formatString(R.string.status_code, response.statusCode) + ", " + getStringRes(R.string.error_code) + errorCode;
        final String noInternetPermission = getStringRes(R.string.may_no_internet_permission);
        final String wifiAbnormal = getStringRes(R.string.wifi_may_abnormal);
        final String mobileAbnormal = getStringRes(R.string.china_mobile_broadband_may_abnormal);
        final String tip = getStringRes(R.string.reset_internet_connection);
        messageDialog.setTitle(getStringRes(R.string.internet_connection_error));
        messageDialog.setMessage(message + "\n" + noInternetPermission + "\n" + wifiAbnormal + "\n" + mobileAbnormal + "\n" + tip);
        messageDialog.setCancelVisible(false);
        messageDialog.setButtonListener((dialog_, which) -> {
            dialog_.dismiss();
        });
        messageDialog.show();
    }

    /**
     * getFrequency is in MHz, so 2437 counts as 2.4 GHz and 5180 does not. Returns false when
     * Wi-Fi is off or no manager or connection info is available.
     */
    public static boolean is24GHzWifi() {
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        boolean mIs24Ghz = false;
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
                mIs24Ghz = wifiInfo.getFrequency() > 2000 && wifiInfo.getFrequency() < 3000;
        }
        return mIs24Ghz;
    }


    /**
     * Relies on framework view ids looked up by name and handles two internal layouts. If the
     * first child is day_picker_selector_layout, it is hidden, and the content, its second child
     * and that child's first child are set to wrap their width. If the first child is
     * date_picker_header, only the header is hidden. Any other layout is left unchanged.
     */
    public static void compactDatePicker(DatePicker datePicker) {
        ViewGroup dpContent = (ViewGroup) datePicker.getChildAt(0);
        if (dpContent == null)
            return;
        View child0 = dpContent.getChildAt(0);
        if (child0 == null)
            return;
        int id = datePicker.getContext().getResources().getIdentifier(
                "day_picker_selector_layout", "id", "android");
        if (id == child0.getId()) {
            child0.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = dpContent.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            dpContent.setLayoutParams(lp);
            ViewGroup rl = (ViewGroup) dpContent.getChildAt(1);
            lp = rl.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            rl.setLayoutParams(lp);
            View np = rl.getChildAt(0);
            lp = np.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            np.setLayoutParams(lp);
        } else {
            id = datePicker.getContext().getResources().getIdentifier(
                    "date_picker_header", "id", "android");
            if (id == child0.getId()) {
                child0.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reaches TabLayout's private slidingTabIndicator and each tab's textView by reflection. It
     * adds a tab_divider between tabs and sets each tab's width to its text width plus 10 dp on
     * each side. Example: at density 2 the margin is 20 px, so 80 px of text gives a 120 px tab. A
     * missing field stops the work with a printed stack trace, and tabs already changed stay
     * changed.
     */
    public static void adjustTabWidths(final TabLayout tabLayout) {
        if (tabLayout == null) {
            Logger.debug("UiUtils", "tabLayout == null");
            return;
        }
        int margin = 10;
        Runnable r = () -> {
            try {
                Field field = tabLayout.getClass().getDeclaredField("slidingTabIndicator");
                field.setAccessible(true);
                final int leftRightMarginPixel = dpToPx(margin);
                LinearLayout tabStrip = (LinearLayout) field.get(tabLayout);
                tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                tabStrip.setDividerPadding(leftRightMarginPixel);
                tabStrip.setDividerDrawable(ContextCompat.getDrawable(tabStrip.getContext(), R.drawable.tab_divider));
                TextView textView;
                View vtab;
                Field textViewField = null;
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    vtab = tabStrip.getChildAt(i);
                    textViewField = vtab.getClass().getDeclaredField("textView");
                    textViewField.setAccessible(true);
                    textView = (TextView) textViewField.get(vtab);
                    vtab.setPadding(0, 0, 0, 0); // ensure no extra padding
                    int textWidth = textView.getWidth();
                    // A text view not yet laid out reports width 0, so it is measured without
                    // constraints to get a usable width.
                    if (textWidth == 0) {
                        textView.measure(0, 0);
                        textWidth = textView.getMeasuredWidth();
                    }
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vtab.getLayoutParams();
                    layoutParams.width = textWidth + 2 * leftRightMarginPixel;
                    vtab.setLayoutParams(layoutParams);
                    vtab.invalidate();
                    Logger.debug("UiUtils", "Tab width: " + textWidth);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        };
        // Posted to the handler rather than run inline, so the tab views are only touched on the
        // handler's thread.
        handler.post(r);
    }

    /**
     * Focus is requested before the null check, so the view gains focus even when no input manager
     * is available.
     */
    public static void showKeyboard(View v) {
        InputMethodManager im = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        v.requestFocus();
        if (im == null)
            return;
        im.showSoftInput(v, 0);
    }

    /**
     * Starts a ViewAnimators animation with amplitude 1.02 on the target straight away; no end
     * listener is attached.
     */
    public static void zoomView(View target) {
        UiFeedbackHelper.ViewAnimators.AnimConfig config = new UiFeedbackHelper.ViewAnimators.AnimConfig();
        config.setAmplitude(1.02f);
        UiFeedbackHelper.ViewAnimators.animate(target, config).start();
    }
}
