/*
 * Shows a curtain device's position as a seek bar and a curtain image scaled to match, and sends
 * commands to the device named by the shortId argument. createContentView reads the id, and
 * bindViews wires the open, close and pause buttons, the 25/50/75/100 tabs, the seek bar, the
 * settings dialog and the calibrate button; then the network listener is registered, and
 * onViewDestroyedHook removes it again. Position comes in from device updates through
 * getRemainTime and goes out as on/off commands and a CommValue buffer action. The manualChange
 * flag links the two directions: once the user touches any control, device updates stop moving the
 * bar.
 */
package com.oe.platform.android.styles.sim.curtain;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.bubbleseekbar.BubbleSeekBar;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.BufferAction;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.actions.ValueAction;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.TaskPool;
import com.ws.utils.logging.Logger;

/**
 * 窗帘面板控制窗帘的展收状态
 *
 */

public class CurtainFragment extends TitleBarFragment {

    private static final String TAG = CurtainFragment.class.getSimpleName();
    /**
     * Taken from the "shortId" argument and 0 when that is missing; it keys the device and config
     * lookups and every command sent.
     */
    private int shortId = 0;
    /* 标题栏根布局 */
    private RelativeLayout titleLayout;
    /* 标题 */
    private TextView titleView;
    /* 25%位置 */
    private TextView tv25;
    /* 50%位置 */
    private TextView tv50;
    /* 75%位置 */
    private TextView tv75;
    /* 进度条 */
    private BubbleSeekBar seekBar;
    /* 打开按钮 */
    private ImageView openButton;
    /* 暂停按钮 */
    private ImageView pauseButton;
    private ImageView closeButton;
    /* 窗帘视图 */
    private ImageView curtainView;
    /* 窗帘满开时的宽度，首次使用时测量 */
    private int curtainWidth = -1;
    // 上次进度
    private int lastProgress = -1;

    /**
     * Config looked up once by shortId; the listener compares incoming configs against it to pick
     * out updates for this curtain.
     */
    private NetworkConfig.DeviceBaseConfig networkConfig;
    // Curtain device
    private BaseDevice device;
    /**
     * Cleared after the first bindViews, so a recreated view reuses the device and config already
     * fetched instead of looking them up again.
     */
    private boolean firstBind = true;
    /* 窗帘是否已经手动改变过 */
    private boolean manualChange = false;
    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public void onDeviceStatusChanged(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config, int offset) {
            super.onDeviceStatusChanged(network, config, offset);
            // Updates are ignored if no device was found or if they come from a network with a
            // different local id.
            if (device != null && network != null && CurtainFragment.this.network != null
                    && network.getLocalId().equals(CurtainFragment.this.network.getLocalId())) {
                if (config != null && config.equals(networkConfig)) {
                    // Nothing here sets manualChange back to false, so after any user interaction
                    // the reported position is only logged, never applied.
                    if (manualChange) {
                        NetworkConfig.ProtocolMessage message = device.getConfigWithoutSync();
                        Logger.debug(TAG, "Tag list: " + message.protocol.tlvs);
                        Logger.debug(TAG, "Read progress " + device.getRemainTime() + ", but progress has been changed manually, just return");

                        return;
                    }

                    // The view changes are posted through postIfAlive, and the raw value is
                    // divided by 100; for example, a remain time of 5000 becomes progress 50.0.
                    postIfAlive(() -> {
                        float progress = (float) (device.getRemainTime() / 100.0);
                        seekBar.setProgress(progress, false);
                        Logger.debug(TAG, "Progress has not been changed manually, set it to " + progress);
                        updateCurtainWidth(progress);
                    });
                }
            }
        }
    };

    public CurtainFragment() {
    }

    /**
     * Sets the image to progress percent of the full width. The full width is measured on the
     * first call and cached, so that call must come after layout. Example: with a cached 600 px
     * width, progress 25 gives 150 px.
     */
    private void updateCurtainWidth(float progress) {
        if (curtainWidth == -1) {
            curtainWidth = curtainView.getWidth();
        }

        ViewGroup.LayoutParams curtainParams = curtainView.getLayoutParams();
        curtainParams.width = (int) (curtainWidth * progress * 1.0f / 100.0f);
        curtainView.setLayoutParams(curtainParams);
    }

    private void bindViews(LinearLayout rootView) {
        titleLayout = rootView.findViewById(R.id.rl_title);
        TintImageView backView = rootView.findViewById(R.id.iv_back);
        titleView = rootView.findViewById(R.id.tv_title);
        TintImageView settingBtn = rootView.findViewById(R.id.iv_more);
        tv25 = rootView.findViewById(R.id.tv_25);
        tv50 = rootView.findViewById(R.id.tv_50);
        tv75 = rootView.findViewById(R.id.tv_75);
        TextView tv100 = rootView.findViewById(R.id.tv_100);
        seekBar = rootView.findViewById(R.id.bsb);
        openButton = rootView.findViewById(R.id.iv_open);
        pauseButton = rootView.findViewById(R.id.iv_pause);
        closeButton = rootView.findViewById(R.id.iv_close);
        curtainView = rootView.findViewById(R.id.iv_curtain);
        TextView correctButton = rootView.findViewById(R.id.tv_correct);
        TextView[] tabViews = new TextView[]{tv25, tv50, tv75, tv100};

        /* 返回操作 */
        backView.setOnClickListener(v -> popBackStackSafely());

        /* 窗帘手动全开、全关、暂停 */
        View.OnClickListener onClickListener = v -> {
            // Any button press marks the position as user-controlled, so later device updates
            // don't override it.
            manualChange = true;
            // Close keeps the default 0, open sends 1 and pause sends 3 as the on/off value.
            byte valueByte = 0;

            if (v == openButton) {
                valueByte = 1;
            } else if (v == pauseButton) {
                valueByte = 3;
            }

            SdkUtil.sendAction(shortId, new OnOffContext(valueByte));

            // Pause leaves the bar where it is; open moves it to 0 and close to 100, and the image
            // follows.
            if (v == openButton || v == closeButton) {
                seekBar.setProgress((v == openButton) ? 0 : 100, false);
                updateCurtainWidth(seekBar.getProgress());
            }
        };
        openButton.setOnClickListener(onClickListener);
        pauseButton.setOnClickListener(onClickListener);
        closeButton.setOnClickListener(onClickListener);

        /* 25、50、75、100值的标签选择 */
        tv25.setTag(25);
        tv50.setTag(50);
        tv75.setTag(75);
        tv100.setTag(100);
        View.OnClickListener tabClickListener = v -> {
            manualChange = true;
            int progress;

            // The tabs map to fixed positions, and any view that is not tv25, tv50 or tv75 counts
            // as the 100 tab.
            if (tv25 == v) {
                progress = 25;
            } else if (tv50 == v) {
                progress = 50;
            } else if (v == tv75) {
                progress = 75;
            } else {
                progress = 100;
            }
            seekBar.setProgress(progress);
            // onProgressChanged also sets each tab's selection from its integer tag.
            v.setSelected(true);
        };
        for (TextView tab : tabViews) {
            tab.setOnClickListener(tabClickListener);
        }

        // Falls back to the current network if none was set. Without one, the fragment shows error
        // code 1004 and returns before the seek bar and calibrate listeners are attached.
        if (this.network == null) {
            this.network = getCurrentNetwork();
        }
        GlobalNetwork network = this.network;

        if (network == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
            return;
        }

        // 只在首次绑定时读取设备及其配置
        if (firstBind) {
            device = network.getDevice(shortId);
            networkConfig = this.network.getConfigByShortId(shortId);
        }

        NetworkConfig.DeviceBaseConfig config = networkConfig;

        if (config != null) {
            titleView.setText(config.deviceName); //更新设备标题名

            // The rename callback updates the cached config's name and the title. A true result in
            // the last callback closes this page.
            settingBtn.setOnClickListener(v -> SdkUtil.showMoreDialog(
                    this,
                    new Target(networkConfig),
                    false,
                    ignored -> {
                    },
                    name -> {
                        if (name == null) {
                            return;
                        }

                        networkConfig.deviceName = name;
                        postIfAlive(() -> titleView.setText(networkConfig.deviceName));
                    },
                    result -> {
                        if (result) {
                            popBackStackSafely();
                        }
                    }, null)
            );
        }

        firstBind = false;

        // Asks for the network config on the TaskPool. After 500 ms it reads the remain time into
        // the bar and the curtain width, with no manual-change check.
        if (device != null) {
            TaskPool.getInstance().post(() -> {
                device.getNetworkConfig(true);
            });

            postDelayedTask(() -> {
                float remainTime = (float) (device.getRemainTime() / 100.0);
                seekBar.setProgress(remainTime, false);
                updateCurtainWidth(remainTime);
                Logger.debug(TAG, "Curtain piosition: " + remainTime);
            }, 500);
        } else {
            Logger.warn(TAG, "BaseDevice == NUll!");
        }

        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressStart(int progress, float progressFloat) {
            }

            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                Logger.info(TAG, "progress: " + progress);

                // Repeats of the same integer progress are dropped, so dragging within one step
                // sends only one command.
                if (progress == lastProgress) {
                    return;
                }

                lastProgress = progress;

                // Only the tab whose tag equals the new progress stays selected; for example, 40
                // clears all four tabs.
                for (TextView tab : tabViews) {
                    tab.setSelected(((Integer) tab.getTag()) == progress);
                }

                // Progress is placed in the high bits of the value; for example, 50 << 24 =
                // 838860800.
                BufferAction action = new BufferAction(
                        ValueAction.ValueType.CommValue,
                        ((long) progress) << 24
                );
                SdkUtil.sendAction(shortId, action);
                updateCurtainWidth(progressFloat);
            }

            @Override
            public void onProgressEnd(int progress, float progressFloat) {
                // Finishing a drag also marks the position as user-controlled.
                manualChange = true;
            }
        });

        correctButton.setOnClickListener(v -> {
            /* 校正操作 */
            Bundle bundle = new Bundle();
            bundle.putInt("shortId", shortId);
            // The calibration page gets the same shortId, so it controls the same device.
            openFragmentWith(CurtainCorrectFragment.class, bundle);
        });
    }

    @Override
    protected ViewGroup createTitleBar() {
        // Relies on bindViews having already assigned titleLayout.
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    public boolean needsBottomSpace() {
        return false;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_curtain, container, false);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Read before bindViews, because bindViews uses shortId for its lookups and commands.
            shortId = bundle.getInt("shortId", 0);
        }

        bindViews(rootView);
        // Registered after bindViews has looked up the device and config the listener checks; it
        // is removed in onViewDestroyedHook.
        CoreData.getInstance().networkListeners.add(networkListener);

        return rootView;
    }

    @Override
    public void onViewDestroyedHook() {
        // Pairs with the registration in createContentView, so a destroyed view receives no more
        // updates.
        CoreData.getInstance().networkListeners.remove(networkListener);
        super.onViewDestroyedHook();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
