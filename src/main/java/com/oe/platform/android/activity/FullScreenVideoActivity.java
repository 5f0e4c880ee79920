/*
 * Plays a video full screen using an IjkPlayerConfig handed over through Global.takePendingValue,
 * and finishes at once if no config is waiting. onCreate binds the player to the SurfaceView
 * holder, calls its f() and wires the controls. The play, mute and quit buttons and taps on the
 * surface all go through scheduleHideControls, which shows the control bar and hides it again
 * after four seconds. All timed work runs on one main-thread Handler, where speedRefresher redraws
 * a throughput label every second and controlHider hides the bar. Views are looked up once and
 * then kept in viewCache.
 */
package com.oe.platform.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.ViewIds;
import com.oe.platform.android.base.BaseActivity;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.IjkPlayerConfig;
import com.oe.platform.android.white.neutral.R;
import com.ws.utils.logging.Logger;

import java.util.HashMap;

/**
 * 全屏播放器
 */
public final class FullScreenVideoActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * 配置
     */
    private IjkPlayerConfig config;

    /**
     * 视图缓存
     */
    private HashMap<Integer, View> viewCache;

    /**
     * 主线程Handler
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 速度刷新器
     */
    private final Runnable speedRefresher = new Runnable() {
        /**
         * 最后一次的速度
         */
        private long lastSpeed = 100_000;

        @Override
        public void run() {
            // Treats the player's getTcpSpeed() value as bytes per second. A value of zero or below is
            // replaced by the last positive reading, which starts at 100000, so a first reading of
            // 0 shows 100000/1024 = 97.66 KB/s.
            long speed = config.getPlayer().getTcpSpeed();
            if (speed <= 0) speed = lastSpeed;
            lastSpeed = speed;
            Logger.debug(getPageName(), "Speed: " + speed);
            // Picks the unit by size: 512 shows "512 B/s", 1536 shows "1.50 KB/s" (1536/1024), and
            // 2621440 shows "2.50 MB/s" (divided by 1048576). %.2f uses the default locale's
            // decimal separator.
            if (speed < 1024) {
                TextView tvSpeed = (TextView) findCachedView(ViewIds.tvSpeed);
                if (tvSpeed != null) {
                    tvSpeed.setText(speed + " B/s");
                }

            } else if (speed >= 1024 * 1024) {
                TextView tvSpeed = (TextView) findCachedView(ViewIds.tvSpeed);
                if (tvSpeed != null) {
                    tvSpeed.setText(String.format("%.2f", speed / (1024d * 1024)) + " MB/s");
                }

            } else {
                TextView tvSpeed = (TextView) findCachedView(ViewIds.tvSpeed);
                if (tvSpeed != null) {
                    tvSpeed.setText(String.format("%.2f", speed / 1024d) + " KB/s");
                }
            }
            // Reposts itself, so the label updates once a second for as long as the runnable stays
            // queued on the Handler.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * 隐藏控制条视图的Runnable
     */
    private final Runnable controlHider = new Runnable() {
        @Override
        public void run() {
            LinearLayout llControl = (LinearLayout) findCachedView(ViewIds.llControl);
            if (llControl != null) {
                llControl.setVisibility(View.GONE);
            }
            handler.removeCallbacks(this);
        }
    };

    /**
     * 显示控制条，4秒后自动隐藏
     */
    private void scheduleHideControls() {
        // Cancels any pending hide first, so each tap restarts the four-second countdown instead
        // of letting an earlier one hide the bar early.
        handler.removeCallbacks(controlHider);
        LinearLayout llControl = (LinearLayout) findCachedView(ViewIds.llControl);
        llControl.setVisibility(View.VISIBLE);
        handler.postDelayed(controlHider, 4000);
    }

    /**
     * 设置所有事件监听器
     */
    private void setupListeners() {

        // 播放按钮
        ((LinearLayout) findCachedView(ViewIds.llPlay)).setOnClickListener(v -> {
            ImageView ivPlay = (ImageView) findCachedView(ViewIds.ivPlay);
            // The selected state is the playing state. Selected calls the player's start(); unselected
            // records a manual pause before calling pause(). onCreate starts the icon selected.
            ivPlay.setSelected(!ivPlay.isSelected());

            if (ivPlay.isSelected()) {
                config.getPlayer().start();
            } else {
                config.setManuallyPause(true);
                config.getPlayer().pause();
            }

            scheduleHideControls();
        });

        // 静音按钮
        ((LinearLayout) findCachedView(ViewIds.llVoice)).setOnClickListener(v -> {
            ImageView ivVoice = (ImageView) findCachedView(ViewIds.ivVoice);
            // Toggles the icon and passes the inverse, so an icon that was selected (sound on)
            // leads to updateVoice(true). updateVoice then sets the icon again, so it always
            // matches the volume.
            ivVoice.setSelected(!ivVoice.isSelected());
            updateVoice(!ivVoice.isSelected());

            scheduleHideControls();
        });

        // 设置音量（静音）
        updateVoice(config.getMute());

        // 启动，1秒刷新一次，秒秒刷新
        handler.postDelayed(speedRefresher, 1000);

        // 退出按钮
        ((LinearLayout) findCachedView(ViewIds.llQuit)).setOnClickListener(v -> {
            // Clears the manual-pause flag in the shared config before leaving, while the play
            // button's pause path sets it.
            config.setManuallyPause(false);
            finish();
        });

        // sv，点击 surfaceView 显示控制条
        ((SurfaceView) findCachedView(ViewIds.sv)).setOnClickListener(v -> scheduleHideControls());
    }

    /**
     * 设置音量
     *
     * @param mute true 静音
     */
    private void updateVoice(boolean mute) {
        // Stores the choice in config, then sets both channel volumes to 0 for mute or 1 for
        // sound. The icon is selected only when sound is on, and the label switches between the on
        // and off strings.
        config.setMute(mute);

        if (!mute) {
            ImageView ivVoice = (ImageView) findCachedView(ViewIds.ivVoice);
            ivVoice.setSelected(true);
            ((TextView) findCachedView(ViewIds.tvVoice)).setText(R.string.on);
            config.getPlayer().setVolume(1, 1);

        } else {
            ImageView ivVoice = (ImageView) findCachedView(ViewIds.ivVoice);
            ivVoice.setSelected(false);
            config.getPlayer().setVolume(0, 0);
            ((TextView) findCachedView(ViewIds.tvVoice)).setText(R.string.off);
        }
    }

    /**
     * 按 id 查找视图并缓存
     *
     * @param id 视图 id
     * @return 视图
     */
    public View findCachedView(int id) {
        // Creates the map lazily. A lookup that finds nothing stores null, and because get then
        // returns null, that id is looked up again on the next call.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullScreenFlags();


        // After inflating, the activity registers itself as the SurfaceView holder's callback, so
        // surfaceCreated receives every new surface.
        setContentView(R.layout.activity_full_screen_video);
        ((SurfaceView) findCachedView(ViewIds.sv)).getHolder().addCallback(this);

        // Only an IjkPlayerConfig is accepted. Any other object, or null, ends the activity before
        // config is stored or any listener is wired.
        Object obj = Global.takePendingValue();
        IjkPlayerConfig config = obj instanceof IjkPlayerConfig ? (IjkPlayerConfig) obj : null;

        if (config == null) {
            finish();
            return;
        }

        // 保存配置
        this.config = config;

        // 设置视频视图
        config.getPlayer().setDisplay(((SurfaceView) findCachedView(ViewIds.sv)).getHolder());

        // 开始播放
        config.getPlayer().start();

        // 设置 UI
        ((ImageView) findCachedView(ViewIds.ivPlay)).setSelected(true);

        // 设置控件事件监听器。
        setupListeners();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each time the surface is created, the new holder is passed to the player's setDisplay() again, as
        // onCreate did with the first holder.
        config.getPlayer().setDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
