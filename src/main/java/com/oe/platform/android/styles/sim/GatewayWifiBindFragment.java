/*
 * Binds a gateway to the Wi-Fi network the phone is on and shows how that binding is going. The
 * screen compares the router SSID stored for the gateway with the phone's current SSID and shows
 * one of three views: already bound, on a different network, or the bind form. Tapping bind sends
 * the SSID and password in one request. On success a repeating poll task checks the gateway's
 * stored Wi-Fi config until it matches or 40 seconds pass. The atomic binding flag is shared by
 * the form, the poll task, the failure dialog and Wi-Fi change events, so that only one attempt
 * runs at a time.
 */
package com.oe.platform.android.styles.sim;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.NetworkUtil;
import com.oe.platform.android.util.PermissionUtil;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.peldebex.widget.dialog.MessageDialog;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.ErrorCodes;
import com.ws.utils.Schedulers;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网关Wi-Fi绑定
 */
public class GatewayWifiBindFragment extends BaseFragment {

  private static final String TAG = GatewayWifiBindFragment.class.getSimpleName();
  private TextView bindButton;
  private TextView rebindButton;
  private EditText passwordInput;
  private TextView messageText;
  private TextView ipMsgText;
  private ImageView successIcon;
  private ProgressBar progressBar;
  private LinearLayout messageLayout;
  private LinearLayout normalLayout;
  /**
   * Phone's SSID, read on each refresh or bind tap with quotes removed. It is both the network
   * sent to the gateway and the value the poll compares against; null means the phone has no
   * Wi-Fi.
   */
  private String ssid;
  /**
   * Trimmed password from the last bind tap, kept so the poll task can check the gateway config
   * against it.
   */
  private String password;
  /**
   * Wi-Fi config last read for the gateway; null means no router is bound yet, which sends the
   * screen straight to the bind form.
   */
  private NetworkConfig.WifiConfig boundConfig;

  /**
   * All-zero id until the fragment arguments supply a real one.
   */
  private UniId gatewayId = new UniId(0L, 0L);
  /**
   * Kept and reused, so repeated refreshes update the same dialog instead of stacking new ones.
   */
  private MessageDialog broadcastDialog = null, bandDialog = null;
  /**
   * Set true only by the bind tap through compareAndSet. It is cleared on send failure, on a matching
   * poll, when the empty-password prompt is cancelled, and through showBindFailedDialog on poll
   * timeout or Wi-Fi loss.
   */
  private AtomicBoolean binding = new AtomicBoolean(false);

  private RelativeLayout whitePanel;
  private TintImageView backButton;
  private TextView titleText;
  private TintImageView moreButton;
  private TextView deviceWifiText;
  private LinearLayout bindLayout;
  private TextView phoneWifiText;
  private TextView notSameText;
  private LinearLayout passwordLayout;

  @Override
  protected LinearLayout createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.frag_sim_gateway, container, false);
    RelativeLayout rlTitle = contentView.findViewById(R.id.rl_title);
    whitePanel = contentView.findViewById(R.id.rl_white);
    backButton = contentView.findViewById(R.id.iv_back);
    titleText = contentView.findViewById(R.id.tv_title);
    moreButton = contentView.findViewById(R.id.iv_more);
    deviceWifiText = contentView.findViewById(R.id.tv_device_curr_wifi);
    bindLayout = contentView.findViewById(R.id.ll_bind);
    phoneWifiText = contentView.findViewById(R.id.tv_phone_curr_wifi);
    notSameText = contentView.findViewById(R.id.tv_not_same);
    passwordLayout = contentView.findViewById(R.id.ll_password);
    passwordInput = contentView.findViewById(R.id.et_password);
    bindButton = contentView.findViewById(R.id.tv_bind);
    rebindButton = contentView.findViewById(R.id.tv_rebind);
    messageLayout = contentView.findViewById(R.id.ll_message);
    normalLayout = contentView.findViewById(R.id.ll_normal);
    messageText = contentView.findViewById(R.id.tv_message);
    ipMsgText = contentView.findViewById(R.id.tvIpMsg);
    successIcon = contentView.findViewById(R.id.iv_success);
    progressBar = contentView.findViewById(R.id.pb_processing);
    // Back leaves the screen even while a bind is in progress; onViewDestroyedHook then stops the
    // poll.
    backButton.setOnClickListener(v -> popBackStackSafely());

    // 获取网关id
    final Bundle args = getArguments();
    // When both arguments are present, a shortId of 0 or more replaces the uniId. A missing
    // shortId reads as -1, so the uniId is kept.
    if (args != null) {
      String uniId = args.getString("uniId", "");
      if (!TextUtils.isEmpty(uniId)) {
        gatewayId = new UniId(uniId);
      }
      int shortId = args.getInt("shortId", -1);
      if (shortId >= 0) {
        gatewayId = SdkUtil.getUniIdByShortId(shortId);
      }
    }

    // Without a network the title, menu and state refresh are all skipped, so the views stay as
    // inflated and only the error toast appears.
    if (network == null) {
      network = getCurrentNetwork();
    }
    if (network == null) {
      UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
      return contentView;
    }
    NetworkConfig.DeviceBaseConfig deviceBaseConfig = network.getConfigOrLocal(gatewayId);
    if (deviceBaseConfig != null) {
      titleText.setText(deviceBaseConfig.deviceName);

      // The rename callback changes the same config object the title was read from, so the title
      // updates without a reload. A null name means the rename did not happen. Deletion leaves the
      // screen because the gateway no longer exists.
      moreButton.setOnClickListener(v -> {
        Target directorTarget = new Target(deviceBaseConfig);
        SdkUtil.showMoreDialog(
            this, directorTarget,
            false, allTargets -> {},
            editedName -> {
              if (editedName == null) return;
              deviceBaseConfig.deviceName = editedName;
              titleText.setText(deviceBaseConfig.deviceName);
            },
            deleted -> {
              if (deleted) {
                popBackStackSafely();
              }
            },
            null);
      });
    }

    refreshState();
    return contentView;
  }

  /**
   * Shown when the gateway's router differs from the phone's Wi-Fi. With no phone Wi-Fi, the bind
   * button is hidden, since there is no SSID to send.
   */
  private void showWifiNotSame() {
    whitePanel.setVisibility(View.VISIBLE);
    normalLayout.setVisibility(View.GONE);
    bindLayout.setVisibility(View.VISIBLE);
    notSameText.setVisibility(View.VISIBLE);
    if (ssid != null) {
      bindButton.setOnClickListener(v -> showBindView());
      notSameText.setText(R.string.wifi_not_same);
      notSameText.setGravity(Gravity.LEFT);
      bindButton.setVisibility(View.VISIBLE);
    } else {
      notSameText.setText(R.string.wifi_not_connected);
      notSameText.setGravity(Gravity.CENTER);
      bindButton.setVisibility(View.GONE);
    }
    passwordLayout.setVisibility(View.GONE);
  }

  /**
   * 获取当前Wi-Fi名称
   *
   * @return ssid 名称, null表示未连接WiFi
   */
  private String getCurrentWifiSsid() {
    // Returns null when the Wi-Fi service is missing or Wi-Fi is disabled, so callers treat that
    // like "not connected".
    WifiManager wifimanager = (WifiManager) UiUtils.getContext().
        getSystemService(Context.WIFI_SERVICE);
    if (wifimanager == null || !wifimanager.isWifiEnabled()) {
      return null;
    }
    WifiInfo wifiInfo = wifimanager.getConnectionInfo();
    String ssid = wifiInfo.getSSID();
    // The SSID can come back wrapped in quotes; "\"Home\"" becomes "Home", and an unquoted value
    // is returned unchanged.
    return ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
  }

  // 刷新界面状态
  private void refreshState() {
    // Every panel is hidden first, so the branches below only need to reveal the one view that
    // fits the state.
    postIfAlive(() -> {
      boundConfig = network.getCollectiveInfo(gatewayId);
      ssid = getCurrentWifiSsid();

      whitePanel.setVisibility(View.GONE);
      normalLayout.setVisibility(View.GONE);
      bindLayout.setVisibility(View.GONE);
      messageLayout.setVisibility(View.GONE);
      notSameText.setVisibility(View.GONE);
      passwordLayout.setVisibility(View.GONE);
      phoneWifiText.setText(String.format("%s:%s", getString(R.string.phone_currently_connected_wifi),
          ssid == null ? UiUtils.getStringRes(R.string.none) : ssid));

      if (ssid != null) {
        ipMsgText.setVisibility(View.VISIBLE);
        StringBuilder ipMsgBuilder = new StringBuilder();
        ipMsgBuilder.append(UiUtils.getStringRes(R.string.phone_wifi_ip)).append(NetworkUtil.getWifiIpAddress()).append("\n");
        try {
          // Any exception while reading the broadcast address is caught, so the IP line still
          // shows even if this check fails.
          String wifiBroadcastAddress = NetworkUtil.getBroadcastAddress(); // 广播址
          boolean needPrompt = false;
          if (wifiBroadcastAddress != null) {
            ipMsgBuilder.append(UiUtils.getStringRes(R.string.phone_wifi_broadcast_address)).append(wifiBroadcastAddress);
            // 提示异常
            String temp = wifiBroadcastAddress.replaceAll("\\.", "");
            temp = temp.replaceAll(":", "");
            temp = temp.replace("0", "");
            needPrompt = TextUtils.isEmpty(temp);
          }
          if (needPrompt) {
            if (broadcastDialog == null) {
              broadcastDialog = new MessageDialog(getActivity());
            }
            broadcastDialog.setTitle(R.string.cozy_tips);
            broadcastDialog.setMessage(R.string.phone_broadcast_address_may_be_abnormal);
            broadcastDialog.setCancelVisible(false);
            broadcastDialog.setButtonListener((d, btn) -> d.dismiss());
            broadcastDialog.show();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        ipMsgText.setText(ipMsgBuilder.toString());
      } else {
        ipMsgText.setVisibility(View.GONE);
      }

      // Bound to the phone's current SSID shows the normal view with a rebind button. Bound
      // elsewhere shows the mismatch view. No bound config opens the bind form directly.
      if (boundConfig != null) {
        String currentSsid = boundConfig.ssid;
        deviceWifiText.setText(getString(R.string.bound_router) + ":" + currentSsid);
        // Compares with equals, so a null phone SSID never counts as a match.
        if (currentSsid != null && currentSsid.equals(ssid)) {
          normalLayout.setVisibility(View.VISIBLE);
          whitePanel.setVisibility(View.GONE);
          rebindButton.setOnClickListener(v -> showBindView());
        } else {
          showWifiNotSame();
        }
      } else {
        showBindView();
      }
    });
  }

  /**
   * 配网失败, 弹出提示Dialog
   */
  private void showBindFailedDialog() {
    // The flag check means this dialog appears at most once per attempt, even if a timeout and a
    // Wi-Fi loss both report failure.
    if (!binding.get()) return;
    binding.compareAndSet(true, false);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(R.layout.dialog_bind_router_failed);
    final AlertDialog alert = builder.create();
    // Views inside the window are looked up only once the dialog is shown, when its layout exists.
    alert.setOnShowListener(dialog -> {
      Window window = alert.getWindow();
      window.findViewById(R.id.tv_ok).setOnClickListener(v -> alert.dismiss());
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    });
    alert.show();
  }

  /**
   * 显示Wi-Fi设置Dialog
   */
  private void showWifiSettingsDialog() {
    // Offers to open the system Wi-Fi settings; choosing no only closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.phone_not_connect_wifi);
    builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
      dialog.dismiss();
      startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    });
    builder.create().show();
  }

  /**
   * Runs on the serial pool, off the UI thread. Network reads happen here, and the result is
   * posted back so views are touched only on the UI thread.
   */
  private Runnable pollTask = new Runnable() {
    @Override
    public void run() {
      // 查询Wi-Fi绑定状态
      Set<UniId> bridges = network.getGroupMembers(gatewayId);
      // Syncs the connection before reading the gateway config, so each poll reads fresh data
      // rather than the last cached copy.
      CoreData.getInstance().comms.detector.startDetectDelayed(5000L);
      NetworkConfig.WifiConfig currentConfig =
          network.getCollectiveInfo(gatewayId);
      // Complete only when the gateway config matches both the SSID and the password that were
      // sent.
      boolean isComplete = currentConfig != null
          && currentConfig.matches(ssid, password);
      Logger.debug(TAG, String.format(Locale.ENGLISH, "Curr wifi config(is same to UI: %s): %s," +
          " UI config: { ssid: %s, psw: %s }.", isComplete, currentConfig, ssid,
          TextUtils.isEmpty(password) ? "" : "***"));

      postIfAlive(() -> {
        // 失败情况: 配置未完成并且超过预设等待时间
        if (isComplete) {
          Logger.info(TAG, "Already complete configuration of the gateway: " + gatewayId +
              ", bridges: " + bridges);

          // 配置完成
          Schedulers.getSerialPool().removeTask(this);
          binding.set(false);
          progressBar.setVisibility(View.GONE);
          successIcon.setVisibility(View.VISIBLE);
          messageText.setText(R.string.bind_success);
          deviceWifiText.setText(ssid);
        } else if (System.currentTimeMillis() - pollStartTime > 40_000) {
          showBindFailedDialog();
          showBindView();
          Schedulers.getSerialPool().removeTask(this);
        }
      });
    }
  };
  /**
   * Set when polling starts; the timeout check in pollTask measures from here.
   */
  private long pollStartTime = 0L;

  /**
   * 开始验证是否收到绑定消息
   */
  private void startBindPolling() {
    pollStartTime = System.currentTimeMillis();
    // First check after 1000, then every 5000, until pollTask removes itself or the view is
    // destroyed.
    Schedulers.getSerialPool().scheduleAtFixedRate(
        pollTask,
        1000,
        5000);
  }

  /**
   * 显示绑定界面
   */
  private void showBindView() {

    // The band check runs only on Lollipop and later. It warns when the phone's Wi-Fi is not 2.4G;
    // choosing button 1 opens Wi-Fi settings. The bind form is still shown underneath.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (!UiUtils.is24GHzWifi() && ssid != null) {
        Context context = getContext();
        if (context == null) return;
        if (bandDialog == null) {
          bandDialog = new MessageDialog(context);
        }
        bandDialog.setTitle(R.string.cozy_tips);
        bandDialog.setMessage(R.string.current_wifi_is_not_24g);
        bandDialog.setCancelVisible(true);
        bandDialog.setButtonListener((dialog, btn) -> {
          dialog.dismiss();
          if (btn == 1) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
          }
        });
        bandDialog.show();
      } else {
        // Closes a band warning left from an earlier call once the phone is on 2.4G or off Wi-Fi.
        if (bandDialog != null) {
          bandDialog.getDialog().dismiss();
        }
      }
    }

    whitePanel.setVisibility(View.VISIBLE);
    normalLayout.setVisibility(View.GONE);
    bindLayout.setVisibility(View.VISIBLE);
    messageLayout.setVisibility(View.GONE);
    notSameText.setVisibility(View.GONE);
    passwordLayout.setVisibility(View.VISIBLE);
    bindButton.setEnabled(true);
    bindButton.setOnClickListener((v) -> {
      // Reads the SSID again in case Wi-Fi connected after the last refresh; if it is still null
      // the user is sent to settings.
      if (ssid == null) {
        ssid = getCurrentWifiSsid();
      }
      if (ssid == null) {
        // Wi-Fi未连接, 提示去设置
        showWifiSettingsDialog();
        return;
      }
      // Ignores the tap if a bind is already running, so a double tap cannot send two requests.
      if (!binding.compareAndSet(false, true)) return;

      password = passwordInput.getText().toString().trim();

      // Switches to the progress view before sending, so the spinner stays visible while the
      // request is pending.
      final Runnable startBindTask = () -> {
        bindLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        successIcon.setVisibility(View.GONE);
        messageText.setText(R.string.sending_message);
        bindGateway(password);
      };

      // An empty password needs confirmation, because it is sent as typed and an open network is
      // the only case where it works.
      if (TextUtils.isEmpty(password)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_empty_password);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
          dialog.dismiss();
          postIfAlive(startBindTask);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.setOnCancelListener(dialog -> binding.set(false));
        builder.create().show();
      } else {
        startBindTask.run();
      }
    });
  }

  /**
   * 绑定网关
   *
   * @param password Wi-Fi密码
   */
  private void bindGateway(String password) {
    // 获取当前所有接口地址
    List<GlobalNetwork.SimpleLan> lanList = network.getEnabledConfigs();
    // Collects every enabled interface that has an IP address. The first one that is not loopback
    // counts as usable.
    List<CommAddr.IpAddr> lanIpAddrList = new ArrayList<>();
    CommAddr.IpAddr usableIpAddr = null;
    for (GlobalNetwork.SimpleLan lan : lanList) {
      CommAddr lanCommAddr = lan.realLan != null ? lan.realLan.getAddr() : null;
      CommAddr.IpAddr lanIpAddr = lanCommAddr != null ? lanCommAddr.getIpAddr() : null;
      if (lanIpAddr == null) continue; // 只处理IP地址
      lanIpAddrList.add(lanIpAddr);
      if (usableIpAddr == null && !lanIpAddr.isLoopback()) {
        usableIpAddr = lanIpAddr;
      }
    }
    // The phone's Wi-Fi IP, as bytes, must equal one of those interface addresses to count as the
    // same stable network. A value of 0 means no Wi-Fi IP.
    int wifiAddress = NetworkUtil.getWifiIpInt();
    byte[] wifiIpBytes = Util.intToBytes(wifiAddress);
    boolean stableSameWifi = false;
    for (CommAddr.IpAddr addr : lanIpAddrList) {
      if (Arrays.equals(wifiIpBytes, addr.getIpBytes())) {
        stableSameWifi = true;
        break;
      }
    }
    // The unstable-network dialog is only a warning; the request below is still sent either way.
    if (wifiAddress == 0 || usableIpAddr == null || !stableSameWifi) {
      MessageDialog dialog = new MessageDialog(getActivity());
      int padding = UiUtils.dpToPx(16.0F);
      dialog.getMessageView().setPadding(padding, padding, padding, padding);
      dialog.setMessage(R.string.wifi_not_stable_and_restart);
      dialog.setButtonListener((d, btn) -> d.dismiss());
      dialog.setCancelVisible(false);
      dialog.show();
      Logger.debug(TAG, "wifiAddress == 0? " + (wifiAddress == 0) + ", ipAddr == null? " +
          (usableIpAddr == null) + ", same? " + stableSameWifi);
    }

    // 发送WiFi信息

    NetTrans req = new NetTrans.TransDeviceModiLink(
        gatewayId, ssid, password);
    // The callback is posted to the UI thread. Failure clears the flag, returns to the form and
    // shows a failure dialog. Success changes the message after 2000 and starts polling, since the
    // gateway still has to join the router.
    req.setListener((request, ec, res) -> postIfAlive(() -> {
      if (ec != ErrorCodes.CommonCodes.ok) {
        binding.set(false);
        showBindView();
        // 显示失败提示
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_send_message_failed);
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(dialog -> {
          Window window = alert.getWindow();
          window.findViewById(R.id.tv_confirm).setOnClickListener(v -> dialog.dismiss());
        });
        alert.show();
      } else {
        // 显示连接路由器等待
        postDelayedTask(() -> {
          if (binding.get()) messageText.setText(R.string.wait_for_linking_router);
        }, 2000);
        // 轮询结果
        startBindPolling();
      }
    }));
    executeAdminTrans(req);
  }

  @Override
  public void dispatchToChildren(final int key) {
    // While idle, any dispatched event just refreshes the screen. During a bind, only a Wi-Fi
    // disconnect matters, and it ends the attempt as a failure.
    super.dispatchToChildren(key);
    if (!binding.get()) {
      Logger.info(TAG, "非处理中状态,只刷新界面");
      refreshState();
    } else {
      Logger.info(TAG, "检测WIFI连接状态...");
      if (!PermissionUtil.isWifiConnected(getActivity().getApplicationContext())) {
        Logger.info(TAG, "WIFI 断开连接...");
        Schedulers.getSerialPool().removeTask(pollTask);
        postIfAlive(() -> {
          showBindFailedDialog();
          refreshState();
        });
      } else {
        Logger.info(TAG, "WIFI连接正常");
      }
    }
  }

  @Override
  public void onViewDestroyedHook() {
    // Stops the poll so it does not keep running or posting results after the views are gone.
    Schedulers.getSerialPool().
        removeTask(pollTask);
    super.onViewDestroyedHook();
  }

  @Override
  public void onResumed() {
    // 设置状态栏背景
    if (getStatusBarView() != null) {
      getStatusBarView().setBackgroundColor(getColorCompat(R.color.gatewayBackground));
    }

    // 更新手机当前Wi-Fi显示
    String curWifiSsid = getCurrentWifiSsid();

    if (curWifiSsid == null) {
      postDelayedTask(this::showWifiSettingsDialog, 300);
    } else {
      phoneWifiText.setText(String.format("%s:%s",
          getString(R.string.phone_currently_connected_wifi),
          curWifiSsid == null ? UiUtils.getStringRes(R.string.none) : curWifiSsid));
    }
  }
}
