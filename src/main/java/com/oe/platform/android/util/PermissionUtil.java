/*
 * Gates features on runtime conditions: the coarse location permission, GPS, the Bluetooth adapter
 * and connectivity. Permission requests and prompt dialogs all go through App.currentActivity, so
 * every flow that needs the user either ends early or only logs when no suitable activity is
 * current. requestCoarseLocation chains the throttle, hasPermission, requestPermissions and
 * isGpsEnableRequired. Results reach callers only through BleStateCallback and LocationCallback,
 * which fire either at once or later from dialog buttons.
 */
package com.oe.platform.android.util;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.ui.config.UiFeedbackHelper;
import com.ws.utils.logging.Logger;
import com.ws.utils.Util;

public class PermissionUtil {

    private static final String TAG = "o4";

    /**
     * Shared by all callers: while this timer has not expired, requestCoarseLocation skips every
     * check and dialog and reports done at once.
     */
    private static Util.IdleTimer locationThrottle = new Util.IdleTimer(60000L);

    /**
     * Requests the permissions through the current activity.
     */
    public static void requestPermissions(int id, String[] permissions, ActivityCompat.OnRequestPermissionsResultCallback callback) {

        // The request is made only when an activity is current and it is not MainActivity;
        // otherwise an error is logged and the callback is never invoked, so a caller waiting on
        // it gets no answer. The id is both registered with the callback and passed as the request
        // code, which is the value requestCoarseLocation's callback tests (1100).
        if(null != App.currentActivity) {
            if (!(App.currentActivity instanceof MainActivity)) {

                App.currentActivity.registerRequestCallback(id, callback);
                ActivityCompat.requestPermissions(App.currentActivity, permissions, id);
                return;
            }
        }
        Logger.error(TAG, "requestPermissions with currActivity failed: " + App.currentActivity);
    }

    /**
     * Provides a callback to the BleState requesting methods.
     */
    public interface BleStateCallback {
        void onEnabled();
        void onDisabled();
    }

    /**
     * Set while the enable-Bluetooth dialog is open and cleared when it is dismissed or when
     * requestBleEnable throws; while set, further calls report onEnabled at once instead of
     * opening a second dialog.
     */
    static public boolean bleRequesting = false;

    /**
     * Call this method only while you need to use the BLE of the local device.
     *
     * @param callback - Nullable param. Callback with BLE state.
     */
    public static void requestBleEnable(final BleStateCallback callback) {

        // A null callback becomes a no-op so every later path can call it without null checks.
        final BleStateCallback finalCallback;
        if (callback == null) {
            finalCallback = new BleStateCallback() {
                @Override public void onEnabled() {}
                @Override public void onDisabled() {}
            };
        } else finalCallback = callback;

        // Check the bleRequesting lock.
        if(bleRequesting) {
            finalCallback.onEnabled();
            return;
        }

        try {

            Logger.info(TAG, "requesting ble scanner...");

            // Get the global context object.
            final Context context = CoreData.appContext;

            // Check BLE support.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                    || context.getSystemService(Context.BLUETOOTH_SERVICE) == null) {
                Logger.warn(TAG, "Ble is not supported...");
                UiFeedbackHelper.showToast(R.string.ble_not_supportted, true);
                finalCallback.onDisabled();
                return;
            }

            // Prepare the BLE environment.
            final BluetoothAdapter bluetoothAdapter;
            final BluetoothManager bluetoothManager;
            // From API 18 the adapter comes from BluetoothManager; on older releases it falls back
            // to BluetoothAdapter.getDefaultAdapter().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && (bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)) != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Check and enable the BLE.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                Logger.debug(TAG, "Ble is already enabled.");
                finalCallback.onEnabled();
            } else {
                Logger.warn(TAG, "Ble is not enabled...");
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    // No dialog can be hosted without a current activity, so this path reports
                    // onEnabled and leaves the adapter as it is.
                    if(App.currentActivity == null) {
                        finalCallback.onEnabled();
                        return;
                    }

                    // Set BLE request lock.
                    bleRequesting = true;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(App.currentActivity);
                    builder.setMessage(R.string.require_open_ble);
                    builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();
                        // onEnabled follows enable() directly; nothing here waits for the adapter
                        // to report that it is on.
                        bluetoothAdapter.enable();
                        finalCallback.onEnabled();
                    });
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                        finalCallback.onDisabled();
                    });
                    // A back press or outside touch cancels without clicking a button, so this
                    // gives that exit onDisabled too.
                    builder.setOnCancelListener(dialog -> finalCallback.onDisabled());
                    final Dialog dlg = builder.create();
                    // Each exit (either button or a cancel) ends in dismissal, so this listener is
                    // the one place the lock is cleared once the dialog has opened.
                    dlg.setOnDismissListener(dialog -> bleRequesting = false);
                    dlg.show();

                } else {
                    // Reached only when the adapter is null.
                    finalCallback.onEnabled();
                }
            }

        } catch (Exception e) {
            // Any exception clears the lock; no callback is invoked on this path.
            bleRequesting = false;
        }
    }

    /**
     * Returns true only on API 23 and above when no LocationManager is available or its GPS
     * provider is off. A current network with at least one active config returns false before that
     * check, and older releases always return false.
     */
    private static boolean isGpsEnableRequired() {

        final GlobalNetwork network = SdkUtil.getCurrentNetwork();
        if(network != null) {
            if(network.getActiveConfigs().size() > 0) {
                Logger.info(TAG, "A already connected network not request isCoarseLocEnableReq.");
                return false;
            }
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            //判断GPS是否正常启动
            LocationManager lm = CoreData.appContext.getSystemService(LocationManager.class);
            if(null == lm || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null context, a missing ConnectivityManager, no active network or any exception all give
     * false; otherwise the active network's isAvailable() decides.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            if (cm == null) {
                return false;
            }
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            if (netWorkInfo == null) {
                return false;
            }
            return netWorkInfo.isAvailable();

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the check against CoreData.appContext returns PERMISSION_GRANTED;
     * requestCoarseLocation uses it to decide whether a runtime request is needed.
     */
    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(CoreData.appContext, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * <p>CS: Request the coarse location permission and service if need.</p>
     *
     * <p>EN: Request the coarse location permission and service if need.</p>
     *
     * @param callBack Nullable, called when the request is done.
     */
    public static void requestCoarseLocation(final LocationCallback callBack) {

        final LocationCallback callback;
        if(null == callBack) callback = () -> {};
        else callback = callBack;

        Logger.debug(TAG, "requestCoarseLocation start!");

        // Throttled calls report onDone without checking the permission or GPS.
        if (!locationThrottle.isExpired()) {
            Logger.debug(TAG, "requestCoarseLocation passed!");
            callback.onDone();
            return;
        }

        // Ask the user to enable GPS.
        final Runnable requireGPS = () -> {

            if(null == App.currentActivity) {
                callback.onDone();
                return;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(App.currentActivity);
            builder.setMessage(R.string.please_enable_gps);
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                dialog.dismiss();
                callback.onDone();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                UiFeedbackHelper.showToast(R.string.no_location_tips, true);
                callback.onDone();
                dialog.dismiss();
            });
            builder.setOnCancelListener(dialog -> callback.onDone());
            builder.show();
        };

        // Request the coarse location permission if not granted.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {

            PermissionUtil.requestPermissions(1100,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    (requestCode, permissions, grantResults) -> {

                        // Results for any other request code are only logged, and the callback is
                        // not called.
                        if (requestCode == 1100) {

                            // An interrupted request delivers empty arrays and is treated as a cancellation.
                            if (grantResults.length == 0) {
                                callback.onDone();
                                return;
                            }

                            // Check the coarse location permission.
                            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                                Logger.debug(TAG, "requestCoarseLocation request failed, user should allow/enable!");

                                if(null == App.currentActivity) {
                                    callback.onDone();
                                    return;
                                }

                                final AlertDialog.Builder tipsBuilder = new AlertDialog.Builder(App.currentActivity);
                                tipsBuilder.setMessage(R.string.need_location);
                                tipsBuilder.setPositiveButton(R.string.confirm, (dialog, which) -> {
                                    dialog.dismiss();
                                    // The settings page opened is for the package written in this
                                    // literal; it is not looked up at runtime.
                                    Uri packageURI = Uri.parse("package:com.oe.platform.android.white.neutral");
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    CoreData.appContext.startActivity(intent);
                                    callback.onDone();
                                });
                                tipsBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                    callback.onDone();
                                });
                                tipsBuilder.setOnCancelListener(dialog -> callback.onDone());

                                tipsBuilder.show();
                            } else if (isGpsEnableRequired()) requireGPS.run();
                            else {
                                Logger.debug(TAG, "requestCoarseLocation request success!");
                                callback.onDone();
                            }

                        } else Logger.debug(TAG, "Request permission passed: "+ requestCode);
                    });

        } else if (isGpsEnableRequired()) requireGPS.run();
        else {
            // The permission is held and GPS is not required, so the flow finishes without any
            // dialog.
            Logger.debug(TAG, "requestCoarseLocation no needed!");
            callback.onDone();
        }
    }

    /**
     * True only when the active network is connected and of type TYPE_WIFI. A null context throws
     * inside the try and so also yields false.
     */
    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE));
            if (cm == null) {
                return false;
            }
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            if (netWorkInfo == null) {
                return false;
            }
            return netWorkInfo.isConnected()
                    && netWorkInfo
                    .getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return false;
    }

    /**
     * Provides a callback to the requestCoarseLocation method.
     */
    public interface LocationCallback {
        /**
         * Called when the location flow ends on any of its handled exits. It carries no result, so
         * callers must re-check hasPermission or the GPS state to learn the outcome.
         */
        void onDone();
    }
}
