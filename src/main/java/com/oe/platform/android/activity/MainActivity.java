/*
 * Hosts every screen of the app as BaseFragment instances swapped inside one content container,
 * and routes Wi-Fi, back, touch, activity-result and permission events to the current fragment or
 * to registered callbacks. onCreate picks the first page, schedules SDK setup, registers a Wi-Fi
 * receiver and a session listener, starts the heartbeat and may run an update check; onDestroy
 * undoes those registrations. Every show, switch and replace call updates currentFragment, and the
 * other methods consult that field. Incoming network join requests are queued and shown one at a
 * time as bottom dialogs, only while the activity is resumed, and each dialog's outcome clears the
 * current request so the next can appear.
 */
package com.oe.platform.android.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import app.account.listener.SessionEvent;
import app.api.payload.UserSession;

import com.crashlytics.android.Crashlytics;
import com.oe.platform.android.App;
import com.oe.platform.android.base.BaseActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.w.IntCallback;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.JoinRequest;
import com.oe.platform.android.image.ImageLoaderHolder;
import com.oe.platform.android.monitor.SplashFragment;
import com.oe.platform.android.router.PageRouter;
import com.oe.platform.android.service.SpectrumRecorder;
import com.oe.platform.android.styles.sim.SimLoginFragment;
import com.oe.platform.android.styles.sim.SimPermFragment;
import com.oe.platform.android.util.PermissionUtil;
import com.oe.platform.android.util.PrefsStorage;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.TintedProgressDialog;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.peldebex.widget.dialog.MessageDialog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.PermissionTable;
import com.ws.up.frame.network.PermissionTargets;
import com.ws.up.frame.network.RespondShareRequest;
import com.ws.up.frame.network.RoleGrant;
import com.ws.up.frame.network.UserProfile;
import com.ws.up.frame.network.heartbeat.HeartbeatManager;
import com.ws.utils.logging.Logger;
import com.ws.utils.Schedulers;
import com.ws.utils.UnsignedConversions;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements IWXAPIEventHandler {
  /**
   * Log tag shared by every message here, including those logged from the Wi-Fi receiver's
   * background task.
   */
  private static String TAG = MainActivity.class.getSimpleName();
  /**
   * Maps a permission request code to a one-shot callback; onRequestPermissionsResult removes the
   * entry after calling it, and a second put with the same code replaces the earlier callback.
   */
  public ArrayMap<Integer, ActivityCompat.OnRequestPermissionsResultCallback> requestCallbacks =
      new ArrayMap<>();
  private WifiStateReceiver wifiStateReceiver;
  private BaseFragment currentFragment;
  private IWXAPI wxApi;
  /**
   * Becomes true only when the delayed initSdk call has run; a fresh instance starts false, so
   * onCreate always schedules that call.
   */
  private boolean startupChecked = false;
  /**
   * Starts at construction time so the first onResume sees a gap near zero and skips the
   * long-background dialog; onPause refreshes it.
   */
  private long lastPauseTime = System.currentTimeMillis();

  /**
   * Sends the code to each top-level BaseFragment through dispatchToChildren; other fragment types
   * are skipped and a null or empty list does nothing. It reads the fragment manager on whatever
   * thread calls it, including the receiver's background thread.
   */
  private void notifyFragments(int what) {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments == null || fragments.isEmpty()) {
      return;
    }
    for (Fragment fragment : fragments) {
      if (fragment instanceof BaseFragment) {
        ((BaseFragment) fragment).dispatchToChildren(what);
      }
    }
  }

  /**
   * Turns Wi-Fi broadcasts into numeric codes for fragments: 3000 disconnected, 3001 connected,
   * 3004 any other network state, 3002 Wi-Fi disabled, 3003 Wi-Fi enabled. Intermediate Wi-Fi
   * states such as enabling or disabling send nothing.
   */
  public class WifiStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The work moves off the main thread; the captured intent and context are read after
      // onReceive has already returned.
      Schedulers.background().execute(() -> {
        String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
          NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
          NetworkInfo.State state = info.getState();
          if (state.equals(NetworkInfo.State.DISCONNECTED)) {
            // 连接中断
            Logger.info(TAG, "wifi网络连接断开");
            notifyFragments(3000);

          } else if (state.equals(NetworkInfo.State.CONNECTED)) {
            //连接到网络
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            // The SSID only feeds the log; when the WifiManager is missing the log is skipped but
            // code 3001 is still sent.
            if (wifiManager != null) {
              WifiInfo wifiInfo = wifiManager.getConnectionInfo();
              Logger.info(TAG, "连接到网络 " + wifiInfo.getSSID());
            }

            notifyFragments(3001);
          } else {
            notifyFragments(3004);
          }

        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
          // A broadcast without the state extra defaults to disabled and is therefore reported as
          // code 3002.
          int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager
              .WIFI_STATE_DISABLED);

          switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
              Logger.info(TAG, "系统关闭wifi");
              notifyFragments(3002);
              break;
            case WifiManager.WIFI_STATE_ENABLED:
              Logger.info(TAG, "系统开启wifi");
              notifyFragments(3003);
              break;
            default:
              break;
          }
        }
      });
    }
  }

  /**
   * Opens the download URL through UiUtils; any exception is only reported to Crashlytics, and the
   * dialog is already dismissed by then, so the user sees nothing more.
   */
  private void installApk(String apkUrl) {
    try {
      UiUtils.openUrl(apkUrl);
    } catch (Exception ex) {
      Crashlytics.logException(ex);
    }
  }

  /**
   * The message is three localized lines joined by newlines: feature text, version name, file
   * size. Button index 1 is the update button; any other index records the cancel time under
   * last_cancel_check_update_app, which onCreate reads on a later start.
   */
  private void showUpdateDialog(String versionName, String newFeature, String fileSize, String
      apkUrl) {
    MessageDialog dialog = new MessageDialog(this);
    String msg_format = getString(R.string.update_msg, newFeature);
    String version_s = getString(R.string.new_version, versionName);
    String size_s = getString(R.string.apk_size, fileSize);

    dialog.setTitle(R.string.update_apk);
    dialog.setMessage(msg_format + '\n' + version_s + '\n' + size_s);
    dialog.setButtonText(R.string.update_now, 1);
    dialog.setButtonListener((DialogInterface d, int which) -> {
      d.dismiss();
      if (which == 1) {
        installApk(apkUrl);
      } else {
        UiUtils.putPrefLong("config", "last_cancel_check_update_app", System.currentTimeMillis());
      }
    });
    dialog.show();
  }

  /**
   * Main-looper handler carrying the delayed logout navigation and the back-press reset; the exit
   * path in onBackPressed clears all of its pending messages.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Session listener added in onCreate and removed in onDestroy. Both callbacks return early while
   * the login page is current, compared by canonical class name, so a second login page is not
   * stacked on top of it.
   */
  private SessionEvent fragmentListener = new SessionEvent() {
    @Override
    public void onLoggedOut() {
      if (currentFragment != null && currentFragment.getClass().getCanonicalName().equals
          (SimLoginFragment.class.getCanonicalName())) {
        return;
      }
      // After 300 ms the sim slot page is shown with clearAll true, so every back-stack entry is
      // popped; with fromFragment null and keepCurrent false no new entry is added, and back
      // cannot return to a logged-in page.
      handler.postDelayed(() -> showFragment(null, PageRouter.simSlotPage(), null, false, true,
          true), 300);
    }
    // One dialog reused across expiry events: it is built once and shown again only when not
    // already visible, so repeated expiry events never stack dialogs.
    private MessageDialog dialog;

    @Override
    public void onSessionRefreshFailed() {
      super.onSessionRefreshFailed();
      if (currentFragment != null && currentFragment.getClass().getCanonicalName().equals
          (SimLoginFragment.class.getCanonicalName())) {
        return;
      }
      runOnUiThread(() -> {
        if (dialog == null) {
          dialog = new MessageDialog(MainActivity.this);
          dialog.setTitle(R.string.cozy_tips);
          dialog.setMessage(getString(R.string.login_expired));
          dialog.setCancelVisible(false);
          dialog.setButtonListener((d, which) -> {
            d.dismiss();
          });
        }

        if (!dialog.getDialog().isShowing()) {
          dialog.show();
        }

        // Any dismissal of the tip, not just the button, leads to onLoggedOut, so the user cannot
        // stay on the current page after the session expires.
        dialog.getDialog().setOnDismissListener(d -> onLoggedOut());
      });
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The static current-activity reference is set here and cleared back to null in onDestroy.
    App.setCurrentActivity(this);
    // Zero animation ids suppress the transition into this activity.
    overridePendingTransition(0, 0);
    Global.setLanguage(Global.getLanguage(), this);

    // Passing null instead of savedInstanceState keeps the framework from restoring fragments of
    // an earlier instance, so after a restart the page chosen below is the only one added.
    super.onCreate(null);

    setContentView(R.layout.activity_main);

    // debugMode is true exactly when the inflated layout contains a padFlag view, and that same
    // flag chooses landscape over portrait.
    AppSettings.debugMode = findViewById(R.id.padFlag) != null;
    setRequestedOrientation(AppSettings.debugMode ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    findViewById(R.id.activity_main).setBackgroundColor(ThemeColors.backgroundColor());
    findViewById(R.id.fl_content).setBackgroundColor(ThemeColors.backgroundColor());
    // Theme colours go into static defaults of the tint widgets, so views created later take the
    // primary colour without per-view setup.
    TintImageView.setDefaultTintColorGenerator(() -> ColorStateList.valueOf(ThemeColors.getThemeMode()));
    TintedProgressDialog.defaultTint = ThemeColors.getThemeMode();

    Intent intent = getIntent();
    // A caller can pass splash=false to open the sim info page directly; when the extra is absent
    // the splash is shown.
    boolean needSplash = intent.getBooleanExtra("splash", true);

    Class<? extends BaseFragment> fragment;
    if (needSplash) {
      fragment = SplashFragment.class;
    } else {
      fragment = PageRouter.simInfoPage();
    }
    // currentFragment is still null here, so the first page is added without a back-stack entry.
    switchCurrentFragment(fragment, null, false);

    if (!startupChecked) {
      // SDK setup and the location permission request run six seconds after creation;
      // startupChecked turns true only when that delayed call completes.
      UiUtils.postDelayed(() -> startupChecked = initSdk(), 6000);
    }

    IntentFilter wifiFilter = new IntentFilter();
    wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    wifiStateReceiver = new WifiStateReceiver();
    // Registered here and unregistered in onDestroy; the two must stay paired, since unregistering
    // a receiver that was never registered throws.
    registerReceiver(wifiStateReceiver, wifiFilter);

    AccountManager.getInstance().getRefresher().sessionEvents.add(fragmentListener);

    // 检查是否应该本次启动更新检查
    long lastCheckUtc = UiUtils.getPrefLong("config", "last_check_update_app", 0);
    // By default the update check runs at most once per calendar day: the stored last-check time
    // is compared with now by year, month and day. Example: a check at 23:50 and a start at 00:10
    // the next day differ in date, so checkUpdate runs; a stored 0 maps to 1970 and always
    // triggers.
    Date lastCheckDate = new Date(lastCheckUtc);
    Date now = new Date();
    if (lastCheckDate.getYear() != now.getYear() || lastCheckDate.getMonth() != now.getMonth()
        || lastCheckDate.getDate() != now.getDate()) {
      checkUpdate(false);
    } else {
      // When today was already checked, the stored cancel time is compared as well and can trigger
      // another check.
      long lastCancelUtc = UiUtils.getPrefLong("config",
          "last_cancel_check_update_app", 0);
      Date lastCancelDate = new Date(lastCancelUtc);
      if (lastCancelUtc != 0 && (lastCancelDate.getYear() != now.getYear()
          || lastCancelDate.getMonth() != now.getMonth()
          || lastCancelDate.getDate() != lastCheckDate.getDate())) {
        checkUpdate(false);
      }
    }

    // The WeChat API object must exist before onNewIntent or launchMiniProgram run, since both use
    // this field; exceptions from handling the launch intent are only printed.
    wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
    try {
      intent = getIntent();
      wxApi.handleIntent(intent, this);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The heartbeat runs for this activity's lifetime and is stopped in onDestroy.
    HeartbeatManager.getInstance().start();

    // 日志总开关
    Logger.open();
    Logger.enabled = false;
  }

  /**
   * Makes fragment current, calling onLeave on the previous one and onEnter on the new one;
   * passing the instance that is already current does nothing. fragment must not be null, because
   * onEnter is called on it.
   */
  public void setCurrentFragment(BaseFragment fragment) {
    if (fragment == currentFragment) return;
    if (currentFragment != null) currentFragment.onLeave();
    currentFragment = fragment;
    currentFragment.onEnter();
    Logger.debug(TAG, "current fragment:" + fragment.getClass().getName());
  }

  /**
   * Shows a fresh fragmentClass instance in place of the container's content, putting the current
   * page on the back stack only when addToBackStack is true and a current page exists.
   */
  protected void switchCurrentFragment(Class<? extends BaseFragment> fragmentClass, Bundle args,
                                       boolean addToBackStack) {
    switchFragment(currentFragment, fragmentClass, args, addToBackStack);
  }

  /**
   * Thin wrapper over showFragment that keeps fromFragment on the back stack when it is non-null
   * and never clears the stack; the last flag selects the slide animation, not back-stack
   * behaviour.
   */
  public void switchFragment(BaseFragment fromFragment, Class<? extends BaseFragment> fragmentClass,
                             Bundle args, boolean withTransition) {
    showFragment(fromFragment, fragmentClass, args, true, false, withTransition);
  }

  /**
   * Adds a fresh fragmentClass instance on top of the existing content instead of replacing it,
   * with slide-up enter and slide-down pop animations, so the page below stays alive. Returns
   * false when instantiation or commit fails, and then currentFragment is left unchanged.
   */
  public boolean replaceFragment(BaseFragment fromFragment,
                                 Class<? extends BaseFragment> fragmentClass, Bundle args) {
    try {
      // newInstance requires a public no-argument constructor; without one the catch blocks below
      // log the error and the method returns false.
      BaseFragment fragment = fragmentClass.newInstance();

      if (args != null) fragment.setArguments(args);

      FragmentTransaction fragmentTransaction;
      fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
      fragmentTransaction.add(R.id.fl_content, fragment);

      // The entry is named after the page underneath, so back pops only this added page and
      // reveals that page again.
      if (fromFragment != null) fragmentTransaction.addToBackStack(fromFragment.getClass().getSimpleName());

      try {
        // commit only schedules the transaction, so currentFragment is updated before the new
        // fragment's view exists; a commit after state saving throws, which is caught and returns
        // false.
        fragmentTransaction.commit();
        Logger.debug(TAG, (fromFragment == null ? "" : fromFragment.getClass().getSimpleName()) +
            " to " + fragmentClass.getSimpleName());
        setCurrentFragment(fragment);
        return true;
      } catch (Throwable ex) {
        Logger.error(TAG, "Commit fragment transaction failed: " + ex);
        return false;
      }
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      Logger.error(TAG, "IllegalAccessException: " + e);
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same as showFragmentWithAnim with the default horizontal slide animations.
   */
  public boolean showFragment(BaseFragment fromFragment, Class<? extends BaseFragment> fragmentClass,
                              Bundle args, boolean keepCurrent, boolean clearAll,
                              boolean withTransition) {
    return showFragmentWithAnim(fromFragment, fragmentClass, args, keepCurrent, clearAll,
        withTransition, null);
  }

  /**
   * Central navigation: creates fragmentClass, optionally sets animations, optionally pops the
   * whole back stack, replaces the container's content, and records fromFragment on the back stack
   * only when keepCurrent is set. Returns true once the commit is scheduled and currentFragment
   * updated, false on any failure.
   */
  public boolean showFragmentWithAnim(BaseFragment fromFragment,
                                      Class<? extends BaseFragment> fragmentClass,
                                      Bundle args, boolean keepCurrent, boolean clearAll,
                                      boolean withTransition, int[] anims) {
    try {
      BaseFragment fragment = fragmentClass.newInstance();

      if (args != null) {
        fragment.setArguments(args);
      }

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fm.beginTransaction();

      if (withTransition) {
        // Custom animations are used only when exactly four ids are given (enter, exit, pop enter,
        // pop exit); any other length falls back to the horizontal slides.
        if (anims != null && anims.length == 4) {
          fragmentTransaction.setCustomAnimations(anims[0], anims[1], anims[2], anims[3]);
        } else {
          fragmentTransaction.setCustomAnimations(R.anim
                  .slide_int_right, R.anim.slide_out_left, R.anim.slide_in_left,
              R.anim.slide_out_right);
        }
      }

      if (clearAll) {
        // popBackStack only queues a pop, so the count stays fixed during the loop and one request
        // is queued per entry; with three entries, three pops are queued and the stack ends empty.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
          fm.popBackStack();
        }
      }
      // replace removes every fragment in fl_content, including those stacked by replaceFragment.
      fragmentTransaction.replace(R.id.fl_content, fragment, null);

      // Without keepCurrent the replaced page is dropped for good and back skips over it.
      if (fromFragment != null && keepCurrent) {
        fragmentTransaction.addToBackStack(fromFragment.getClass().getSimpleName());
      }

      try {
        fragmentTransaction.commit();
        Logger.debug(TAG, (fromFragment == null ? "" : fromFragment.getClass().getSimpleName()) +
            " to " + fragmentClass.getSimpleName());
        setCurrentFragment(fragment);
        Logger.debug("BaseFragment", "current fragment : " +
            fragmentClass.getSimpleName());
        return true;
      } catch (Throwable ex) {
        Logger.error(TAG, "Commit fragment transaction failed: " + ex);
        return false;
      }
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      Logger.error(TAG, "IllegalAccessException: " + e);
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Records the check time before sending, so even a failed or slow request counts as today's
   * check. The dialog is posted through runOnUiThread so it is shown on the main thread whichever
   * thread delivers the response.
   */
  public void checkUpdate(boolean manual) {
    UiUtils.putPrefLong("config", "last_check_update_app", System.currentTimeMillis());

    OkHttpClient httpClient;
    httpClient = new OkHttpClient();
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(System.getProperty("standin.update.url", "https://updates.example/app/update.json"));
    Request request = requestBuilder.build();
    httpClient.newCall(request).enqueue(new Callback() {
      // The IOException overload is empty, so on that path no toast or dialog appears, even when
      // manual is true.
      @Override
      public void onFailure(Call call, IOException e) {
      }

      @Override
      public void onResponse(Call call, Response response) {
        try {
          // The body must be a JSON object with versionCode, versionName, newFeature, fileSize and
          // apkUrl; invalid JSON or a missing key throws and is only logged to Crashlytics.
          JSONObject obj = new JSONObject(response.body().string());
          int versionCode = obj.getInt("versionCode");
          // A versionCode at or below 10701 counts as up to date, and only a manual check reports
          // that with a toast. Example: 10701 returns silently on the automatic path, while 10702
          // opens the dialog.
          if (versionCode <= 10701) {
            if (manual) {
              UiUtils.showShortToastRes(R.string.already_latest);
            }
            return;
          }
          String versionName = obj.getString("versionName");
          String newFeature = obj.getString("newFeature");
          String fileSize = obj.getString("fileSize");
          String apkUrl = obj.getString("apkUrl");
          runOnUiThread(() -> showUpdateDialog(versionName, newFeature, fileSize, apkUrl));
        } catch (Exception ex2) {
          Crashlytics.logException(ex2);
        }
      }
    });
  }

  /**
   * Gates processNextJoinRequest; set true in onResume and false in onPause, so no join dialog
   * opens while the activity is in the background.
   */
  private boolean resumed = false;

  @Override
  protected void onResume() {
    super.onResume();

    getWindow().getDecorView().setFitsSystemWindows(true);

    resumed = true;

    // Join requests queued while paused are shown once the activity is back in front.
    processNextJoinRequest();

    if (Global.skipBluetoothCheck) {
      return;
    }

    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    // BluetoothManager is used from API 18 on; older devices, or a missing service, fall back to
    // the default adapter.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
        && (bluetoothManager = (BluetoothManager) getSystemService(Context
        .BLUETOOTH_SERVICE)) != null) {
      bluetoothAdapter = bluetoothManager.getAdapter();
    } else {
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    // With Bluetooth turned off the method returns without any dialog; a device with no adapter at
    // all continues to the time check.
    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
      return;
    }

    long now = System.currentTimeMillis();

    // 15 minutes is 900000 ms; a longer gap since the last onPause shows the long-background tip,
    // and button index 1 opens Bluetooth settings, ignoring any launch failure.
    if (now - lastPauseTime > 1000 /*millis*/ * 60 /*secs*/ * 15 /*mins*/) {
      MessageDialog dialog = new MessageDialog(this);
      dialog.setTitle(R.string.cozy_tips);
      dialog.setMessage(R.string.background_for_long_time);
      dialog.setButtonListener(((d, which) -> {
        d.dismiss();
        if (which == 1) {
          try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
          } catch (Exception ignored) {
          }
        }
      }));
      dialog.show();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    lastPauseTime = System.currentTimeMillis();
  }

  /**
   * Reverses onCreate's registrations and stops playback, recording, heartbeat and logging. It
   * also passes the account, the value 3 and AppSettings.currentNetworkId to
   * PrefsStorage.saveValue, which runs on every destroy, configuration changes included.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears the static reference so the destroyed activity is no longer reachable through App.
    App.currentActivity = null;

    AccountManager.getInstance().getRefresher().sessionEvents.remove(fragmentListener);

    // 删除注册
    unregisterReceiver(wifiStateReceiver);

    MusicController.stopPlayback();
    SpectrumRecorder.destroyInstance();

    PrefsStorage.saveValue(UiUtils.getContext(),
        AccountManager.getInstance().userName,
        3,
        AppSettings.currentNetworkId);

    HeartbeatManager.getInstance().stop();

    Logger.close();
  }

  /**
   * An intent delivered to the running instance replaces getIntent and is handed to the WeChat
   * API, which reports back through onReq or onResp on this class.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    wxApi.handleIntent(intent, this);
  }

  public BaseFragment getCurrentFragment() {
    return currentFragment;
  }

  /**
   * Back goes first to the current fragment, then to the fragment back stack, and only then toward
   * leaving the activity, which needs two presses within 2000 ms.
   */
  @Override
  public void onBackPressed() {
    Logger.verbose(TAG, "onBackPressed...");
    if (currentFragment != null)
      Logger.verbose(TAG, "Current fragment " + currentFragment.getClass().getSimpleName());

    if (currentFragment != null && currentFragment.onBackPressed()) {
      Logger.verbose(TAG, currentFragment.getClass().getSimpleName() + " proceed this back event!");
      return;
    }

    Logger.verbose(TAG, "Current fragment do not processed this back event!");
    FragmentManager fragmentManager = getSupportFragmentManager();

    if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
      fragmentManager.popBackStack();
      Logger.verbose(TAG, "FragmentManager processed this back event!");
      return;
    }

    if (!backPressedOnce) {
      backPressedOnce = true;
      UiUtils.showShortToastRes(R.string.press_again); //再按一次返回键退出程序！
      // The flag resets after 2 seconds. Example: a press at 0 ms shows the toast, a press at 1500
      // ms exits, but a press at 2500 ms only shows the toast again.
      handler.postDelayed(() -> backPressedOnce = false, 2000);
    } else {
      // Removes every pending message on the shared handler, including a delayed logout
      // navigation, before the activity finishes.
      handler.removeCallbacksAndMessages(null);
      super.onBackPressed();
    }
  }
  private boolean backPressedOnce = false;
  /**
   * Calls SdkUtil.init with -1 and requests location permission with no callback; it always
   * returns true, which becomes the startupChecked value.
   */
  private boolean initSdk() {
    SdkUtil.init(-1);
    PermissionUtil.requestCoarseLocation((PermissionUtil.LocationCallback) null);
    return true;
  }

  /**
   * Results go to the current fragment first; only when it returns false, or there is none, does
   * the base class get them, after a warning log.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.debug(TAG, "Current fragment:" + currentFragment + "/" + (currentFragment != null ?
        currentFragment.getClass().getName() : null));
    if (currentFragment != null) {
      if (currentFragment.dispatchActivityResult(requestCode, resultCode, data)) {
        return;
      }
    }

    Logger.warn(TAG, "Ignored onActivityResult: { requestCode: " + requestCode + ", " +
        "resultCode: " + resultCode + ", data: " + data + " }");

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Ends the current request and tries the next; every outcome of a request dialog must reach
   * this, because processNextJoinRequest does nothing while currentJoinRequest is set.
   */
  private void clearCurrentJoinRequest() {
    currentJoinRequest = null;
    processNextJoinRequest();
  }

  public static class TextViewHolder extends RecyclerView.ViewHolder {
    public final TextView textView;

    public TextViewHolder(View itemView) {
      super(itemView);
      this.textView = (TextView) itemView;
      this.textView.setGravity(Gravity.CENTER);
    }
  }

  /**
   * Lists every AuthorizationTerm in declaration order as a centred text row and reports the
   * tapped row's position; since the position equals the ordinal, values()[index] recovers the
   * term.
   */
  public static class TermAdapter extends RecyclerView.Adapter<TextViewHolder> {
    private IntCallback callback;
    private JoinRequest.AuthorizationTerm[] terms = JoinRequest.AuthorizationTerm.values();

    public TermAdapter(IntCallback valueConsumer) {
      this.callback = valueConsumer;
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int index) {
      holder.textView.setText(this.terms[index].text);
      holder.itemView.setOnClickListener(v -> {
        if (callback != null) {
          // index is the position captured when the row was bound.
          callback.onValue(index);
        }
      });
    }

    @Override
    public int getItemCount() {
      return this.terms.length;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate
          (android.R.layout.simple_list_item_1, parent, false);
      return new TextViewHolder(view);
    }
  }

  /**
   * Grants the requester the user role with the chosen expiry and permission table. The button is
   * disabled while the request runs and re-enabled on reply; on success the dialog is dismissed
   * and its dismiss listener ends the request, on failure it stays open with the request current.
   */
  public void applyNetworkPermission(UnsignedConversions.ObjectRef termRef, PermissionTable
      permissionTable, GlobalNetwork network, UserProfile userProfile, Dialog
                                         dialog, View v) {
    UiUtils.showToastRes(R.string.processing, false);
    v.setEnabled(false);

    RoleGrant roleGrant = new RoleGrant();
    // termRef must hold a JoinRequest.AuthorizationTerm, otherwise this cast throws.
    roleGrant.expires = ((JoinRequest.AuthorizationTerm) termRef.value).expires;
    Logger.debug(TAG, "Process apply info: " + roleGrant.toJson().toString());
    roleGrant.role = "network.user.role.user";
    roleGrant.permissions = permissionTable;
    // The reply is handled through runOnUiThread because it touches the button, the dialog and a
    // toast.
    new RespondShareRequest(network.getLocalId(),
        userProfile.id,
        roleGrant).push((code, msg, data, result) ->
        runOnUiThread(() -> {
          v.setEnabled(true);
          int res;
          if (code == ProcCodes.SUCC) {
            dialog.dismiss();
            res = R.string.operate_success;
          } else {
            res = R.string.operate_failed;
          }
          UiUtils.showToastRes(res, true);
        }));
  }

  /**
   * True only when the focused view is an EditText and the touch lies outside its window bounds;
   * strict comparisons leave the edges counted as outside. Example: a field at left 100, top 200,
   * 300 wide and 50 tall spans x 100 to 400 and y 200 to 250, so a touch at (50, 220) returns
   * true.
   */
  private boolean isTouchOutsideEditText(View view, MotionEvent event) {
    if (view != null && (view instanceof EditText)) {
      int[] location = {0, 0};
      view.getLocationInWindow(location);
      int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left +
          view.getWidth();
      return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY()
          < bottom);
    }
    // If user's touch event is not EditText, do not hide the keyboard.
    return false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    Logger.debug(TAG, "dispatchTouchEvent.....");
    // Only touch-down is checked, so the keyboard hides as a tap starts outside the focused field;
    // the event is always passed on afterwards.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      if (isTouchOutsideEditText(v, ev)) {
        UiUtils.hideKeyboard(v.getWindowToken());
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Every request is queued; processing starts at once only when a page other than the splash or
   * the permission page is current, otherwise the request waits for a later processNextJoinRequest
   * call such as the one in onResume.
   */
  public void enqueueJoinRequest(JoinRequest request) {
    joinRequestQueue.add(request);

    if (currentFragment != null
        && currentFragment.getClass() != SplashFragment.class
        && currentFragment.getClass() != SimPermFragment.class
        ) {
      processNextJoinRequest();
    }
  }

  /**
   * Join requests waiting for display, in arrival order.
   */
  private final Queue<JoinRequest> joinRequestQueue = new LinkedList<>();
  /**
   * Non-null from the moment a request is taken from the queue until its dialog outcome clears it;
   * while set, no other request is shown.
   */
  private JoinRequest currentJoinRequest = null;

  public JoinRequest getCurrentJoinRequest() {
    return currentJoinRequest;
  }

  /**
   * Shows the oldest unexpired request, but only when the activity is resumed and no other request
   * is current.
   */
  public void processNextJoinRequest() {
    if (!resumed) return;

    if (currentJoinRequest != null) return;

    // Skip expired requests.
    for (currentJoinRequest = joinRequestQueue.poll(); currentJoinRequest != null;
         currentJoinRequest = joinRequestQueue.poll()) {
      // A request is kept only while createUtc plus expiresInMs is still ahead of now; older ones
      // are polled and dropped. Example: createUtc 1000 and expiresInMs 500 give a deadline of
      // 1500, so at 1600 it is discarded and the next is checked; if the queue runs out the field
      // ends null.
      if (currentJoinRequest.createUtc
          + currentJoinRequest.expiresInMs > System.currentTimeMillis()) {
        break;
      }
    }

    if (currentJoinRequest == null) {
      return;
    }

    showJoinRequestDialog(currentJoinRequest.network,
        currentJoinRequest.request,
        currentJoinRequest.perms,
        currentJoinRequest.authorizationTerm);
  }

  /**
   * Builds the bottom dialog naming who asks to join which network, over what scope and for what
   * term, and wires permit, reject, permission-page and term-picker actions. A null permission
   * table only logs a warning and shows nothing.
   */
  public void showJoinRequestDialog(GlobalNetwork network, UserProfile userProfile,
                                    PermissionTable permissionTable, JoinRequest.AuthorizationTerm
                                        authTerm) {
    Logger.verbose(TAG, "Receive network joining request!");

    if (permissionTable == null) {
      Logger.warn(TAG, "Receive invalid network joining request!");
      return;
    }

    runOnUiThread(() -> {
      UiUtils.showBottomDialogCancelable(this, R.layout.dialog_request_network_permission, false,
          (dialog, window) -> {
            if (window == null) return;

            ImageView ivIcon = window.findViewById(R.id.iv_icon);
            TextView tvName = window.findViewById(R.id.tv_name);
            TextView tvAccount = window.findViewById(R.id.tv_account);
            TextView tvNetName = window.findViewById(R.id.tv_net_name);
            LinearLayout llPermission = window.findViewById(R.id.ll_permission);
            TextView tvTarget = window.findViewById(R.id.tv_target);
            LinearLayout llExpire = window.findViewById(R.id.ll_expires);
            TextView tvExpire = window.findViewById(R.id.tv_expires);
            TextView tvPermit = window.findViewById(R.id.tv_permit);
            TextView tvReject = window.findViewById(R.id.tv_reject);
            TextView tvAlways = window.findViewById(R.id.tv_always_reject);//总是拒绝
            // mutate gives this button its own drawable state, so the tint does not spread to
            // other views sharing the same background.
            Drawable buttonDrawable = tvPermit.getBackground().mutate();
            DrawableCompat.setTint(buttonDrawable, ThemeColors.getThemeMode());
            tvPermit.setBackground(buttonDrawable);

            if (!TextUtils.isEmpty(userProfile.avatarUrl)) {
              ImageLoaderHolder.getInstance().load(this, ivIcon, userProfile.avatarUrl, null);
            } else {
              ivIcon.setVisibility(View.GONE);
            }

            // A WeChat user without an account shows the wechat_user label, and that user's term
            // is forced to OneDay below regardless of authTerm.
            boolean isWeixin = userProfile.type == UserProfile.UserType.Weixin;

            if (!TextUtils.isEmpty(userProfile.account))
              tvAccount.setText(userProfile.account);
            else if (isWeixin)
              tvAccount.setText(R.string.wechat_user);
            else
              tvAccount.setVisibility(View.GONE);

            if (userProfile.name != null) tvName.setText(userProfile.name);
            else tvName.setVisibility(View.GONE);

            tvNetName.setText(network.getNetworkName());
            // Only the first target group is counted
            Iterator<PermissionTargets> targetsIterator = permissionTable.permsByRole.values().iterator();
            // Only the first entry of targets.values() is counted; with no entries or a count of 0
            // the label reads whole_network.
            int objectsCount;
            if (targetsIterator.hasNext()) {
              objectsCount = targetsIterator.next().count();
            } else {
              objectsCount = 0;
            }

            if (objectsCount != 0)
              tvTarget.setText(String.format(Locale.getDefault(), getString(R.string._objects),
                  objectsCount));
            else
              tvTarget.setText(R.string.whole_network);

            // Mutable holders let the lambdas change these values after capture; showDialog
            // decides whether a dismissal ends the request.
            UnsignedConversions.BooleanRef showDialog = new UnsignedConversions.BooleanRef(true);
            UnsignedConversions.ObjectRef authorizationTermRef = new UnsignedConversions
                .ObjectRef<>(isWeixin ? JoinRequest.AuthorizationTerm.OneDay : authTerm);

            // 通过
            tvPermit.setOnClickListener(v -> applyNetworkPermission(authorizationTermRef,
                permissionTable, network, userProfile, dialog, v));

            tvReject.setOnClickListener(v -> {
              // Rejecting sends RespondShareRequest with a null grant and ignores its reply; the
              // dialog closes and its dismiss listener advances the queue.
              new RespondShareRequest(network.getLocalId(), userProfile.id, null).push((c, s, str, ret) -> {
              });
              dialog.dismiss();
            });
            // The always-reject option is hidden, and its handler only dismisses the dialog.
            tvAlways.setVisibility(View.GONE);
            tvAlways.setOnClickListener(v -> {
              dialog.dismiss();
            });
            // Clearing showDialog keeps the dismiss listener from ending the request, so it stays
            // current while the permission page is open and showCurrentJoinRequest can reopen it.
            llPermission.setOnClickListener(v -> {
              dialog.dismiss();
              showDialog.value = false;
              Bundle bundle = new Bundle();
              bundle.putString("perms", permissionTable.toJson().toString());
              // The permission page is stacked above the current page with replaceFragment and
              // receives the table as JSON under the perms key.
              replaceFragment(currentFragment, SimPermFragment.class, bundle);
            });

            tvExpire.setText(((JoinRequest.AuthorizationTerm) authorizationTermRef.value).text);
            llExpire.setOnClickListener(v -> UiUtils.showBottomDialog(this, R.layout
                .dialog_share_expires, (d, w) -> {
              RecyclerView rsTerm = w.findViewById(R.id.rvMain);
              rsTerm.setLayoutManager(new LinearLayoutManager(this));
              rsTerm.addItemDecoration(UiUtils.createHorizontalDivider(this));
              // Picking a term updates both the label and the shared holder that
              // applyNetworkPermission reads, then closes the picker.
              rsTerm.setAdapter(new TermAdapter(value -> {
                JoinRequest.AuthorizationTerm newTerm = JoinRequest.AuthorizationTerm.values()
                    [value];
                tvExpire.setText(newTerm.text);
                authorizationTermRef.value = newTerm;
                d.dismiss();
              }));
            }));

            // Unless the permission page was opened, any dismissal ends the request and lets the
            // next queued one appear.
            dialog.setOnDismissListener(d -> {
              if (showDialog.value) clearCurrentJoinRequest();
            });
          });
    });
  }

  /**
   * Reopens the dialog for the request that is still current; does nothing when none is current.
   */
  public void showCurrentJoinRequest() {
    if (currentJoinRequest == null) return;
    showJoinRequestDialog(currentJoinRequest.network, currentJoinRequest.request,
        currentJoinRequest.perms, currentJoinRequest.authorizationTerm);
  }

  /**
   * For a logged-in, non-anonymous account the path carries the access token, the network id and
   * user id when present, and expireUtc computed as loginUtc plus expiresIn; example: loginUtc 1000
   * and expiresIn 3600 give expireUtc=4600. Other users open the mini program with no path. A false
   * from sendReq shows a failure toast.
   */
  public void launchMiniProgram() {
    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
    req.userName = "YOUR_MINI_PROGRAM_ID";
    req.miniprogramType = 0;
    AccountManager accountManager = AccountManager.getInstance();
    if (accountManager.isNormalLogin() && !accountManager.isGuest()) {
      GlobalNetwork network = SdkUtil.getCurrentNetwork();
      StringBuilder builder = new StringBuilder("pages/welcome/welcome?accessToken=");
      UserSession session = accountManager.getTokenInfo();
      builder.append(session.tokens.accessToken);
      if (network != null) {
        builder.append("&networkId=");
        builder.append(network.getLocalId());
      }
      String userId = session.userId;
      if (userId != null) {
        builder.append("&userId=");
        builder.append(userId);
      }
      UserSession.TokenInfo token = session.tokens;
      long expireUtc = token.loginUtc + token.expiresIn;
      req.path = builder.append("&expireUtc=").append(expireUtc).toString();
    }
    if (!wxApi.sendReq(req)) {
      UiUtils.showShortToastRes(R.string.jump_to_mini_program_failed);
    }
  }

  /**
   * Register before requesting the permission; the entry is used once and then removed.
   */
  public void registerRequestCallback(int requestCode,
                                      ActivityCompat.OnRequestPermissionsResultCallback callback) {
    this.requestCallbacks.put(requestCode, callback);
  }

  /**
   * Unregistered codes go to the base class; a registered code goes only to its callback, which is
   * then removed. Example: after registering 7, the first result for 7 reaches the callback, and a
   * second result for 7 reaches the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCallbacks.isEmpty() || requestCallbacks.containsKey(requestCode) == false) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } else {
      ActivityCompat.OnRequestPermissionsResultCallback callback = requestCallbacks.get(requestCode);
      callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
      requestCallbacks.remove(requestCode);
    }
  }

  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {
  }

  @Override
  public void onReq(BaseReq req) {
  }

  /**
   * Logs the error code and message of every WeChat response; type 19 responses are cast to the
   * mini program response type.
   */
  @Override
  public void onResp(BaseResp resp) {
    Logger.debug(TAG, "Code: " + resp.errCode + ", errStr: " + resp.errStr);
    if (resp.getType() == 19) {
      String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Logger.info(TAG, "onSaveInstanceState execute...");
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
}
