/*
 * Wraps a subclass's title bar into a vertical block inserted at the top of the fragment's content
 * layout. The block holds the title bar, a one-pixel divider and a message area that starts
 * hidden. refreshContent fills the message area and clearContent empties it; onNetworkStatus uses
 * them to show or remove a Bluetooth tip. Title bar tinting is shared through static fields that
 * loadAutoTint reads once from AppSettings, unless an instance sets a custom tint. Tinting colours
 * the bar background and turns child text and icons white. Everything that touches the message
 * area does nothing until onViewCreated has built it.
 */
package com.oe.platform.android.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.styles.sim.AboutFragment;
import com.oe.platform.android.styles.sim.HelpFragment;
import com.oe.platform.android.styles.sim.InformationFragment;
import com.oe.platform.android.styles.sim.LanguageFragment;
import com.oe.platform.android.styles.sim.ModuleSettingFragment;
import com.oe.platform.android.styles.sim.SettingFragment;
import com.oe.platform.android.styles.sim.SimBrowserFragment;
import com.oe.platform.android.styles.sim.SimStyleFragment;
import com.oe.platform.android.styles.sim.ThemeColorFragment;
import com.oe.platform.android.styles.sim.UserInfoFragment;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.LayoutCallbackHolder;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.logging.Logger;

import java.util.WeakHashMap;

/**
 * 带顶部标题栏的Fragment。自动设置顶部标题栏的颜色。
 */
public abstract class TitleBarFragment extends BaseFragment {

    /**
     * 日志标签
     */
    private static final String TAG = TitleBarFragment.class.getSimpleName();

    /**
     * 标题栏
     */
    private ViewGroup titleBar;

    /**
     * 根布局、内容布局和分隔线
     */
    private LinearLayout titleBlock;
    /**
     * Built in onViewCreated and null before then, which every content method checks for.
     */
    private LinearLayout messageLayout;
    private View dividerView;

    /**
     * 是否自动根据主题设置着色。
     */
    private static boolean autoTintPending = true;

    /**
     * 是否标题栏着色？
     */
    private static boolean tintEnabled = false;

    /**
     * 着色色彩编码。默认白色。
     */
    private static int defaultTintColor = Color.WHITE;

    /**
     * 定制着色？
     */
    private boolean customTint = false;

    /**
     * 定制颜色值
     */
    private int customColor = Color.WHITE;

    /**
     * 定制背景色
     */
    private Drawable pendingBackground = null;

    /**
     * 不显示蓝牙提示的Fragment类
     */
    private static WeakHashMap<Class<? extends BaseFragment>, Integer> classFlags = new WeakHashMap<>();

    static {
        // Fragments of these classes never show the Bluetooth tip. Only the presence of a key is
        // checked; the 0 values are never read.
        classFlags.put(InformationFragment.class, 0);
        classFlags.put(SettingFragment.class, 0);
        classFlags.put(SimBrowserFragment.class, 0);

        classFlags.put(ThemeColorFragment.class, 0);
        classFlags.put(ModuleSettingFragment.class, 0);
        classFlags.put(SimStyleFragment.class, 0);
        classFlags.put(LanguageFragment.class, 0);
        classFlags.put(HelpFragment.class, 0);
        classFlags.put(AboutFragment.class, 0);
        classFlags.put(UserInfoFragment.class, 0);
    }

    /**
     * 创建顶部标题栏。
     *
     * @return 新的标题栏
     */
    protected abstract ViewGroup createTitleBar();

    /**
     * @return 着色时的着色颜色值
     */
    public static int getDefaultTintColor() {
        return defaultTintColor;
    }

    /**
     * 是否着色？
     *
     * @return true if 全局着色
     */
    public static boolean isTintEnabled() {
        return tintEnabled;
    }

    /**
     * 是否着色
     *
     * @return 全局着色 或者 有定制
     */
    public boolean isTinted() {
        // True when the global flag is on or when this instance has called setCustomTint.
        return tintEnabled || customTint;
    }

    /**
     * 是否显示蓝牙提示。
     *
     * @return true
     */
    public boolean showsBluetoothTip() {
        // Gates the Bluetooth tip in onNetworkStatus; a subclass that returns false never shows
        // it.
        return true;
    }

    /**
     * 显示内容窗口时是否显示分隔线
     *
     * @return true
     */
    protected boolean showsDivider() {
        // Passed to setContentVisible whenever the message area is refreshed, so it decides
        // whether the divider shows along with the area.
        return true;
    }

    /**
     * 当视图被创建后调用，子类可以在这里初始化内容。
     *
     * @param view               视图
     * @param savedInstanceState 保存的状态
     */
    public void onContentViewCreated(View view, Bundle savedInstanceState) {
        // do nothing
    }

    /**
     * 刷新内容(布局）。
     *
     * @param onLayout    内容，直接获得上下文布局。
     * @param fillContent true 时填充内容
     */
    protected void refreshContent(LayoutCallbackHolder.OnLayoutListener onLayout, boolean fillContent) {
        // Before onViewCreated there is no area, so the call does nothing.
        if (messageLayout == null) {
            return;
        }

        messageLayout.removeAllViews();
        // Removes the old views, then makes the area visible. With the second argument false the
        // area stays visible but empty; with true the listener receives messageLayout to fill.
        showContent();

        if (fillContent) {
            onLayout.onLayout(messageLayout);
        }
    }

    /**
     * 显示内容窗口
     */
    private void showContent() {
        setContentVisible(showsDivider());
    }

    /**
     * 网络状态回调。根据状态显示或清除蓝牙提示。
     */
    @Override
    protected void onNetworkStatus(GlobalNetwork globalNetwork, boolean connected, boolean reachable, boolean secure) {
        super.onNetworkStatus(globalNetwork, connected, reachable, secure);

        if (messageLayout == null) {
            return;
        }

        // The tip needs all five conditions: the class is not in classFlags, the fragment is not
        // full screen, connected is false, the global tip switch is on, and showsBluetoothTip is
        // true. If any one fails, the area is cleared and hidden.
        if (!classFlags.containsKey(this.getClass()) && !isFullScreen() && !connected && Global.bluetoothTipEnabled && showsBluetoothTip()) {
            showBluetoothTip(globalNetwork);

        } else {
            clearContent(true);
        }
    }

    /**
     * 是否需要底部空间？
     *
     * @return 是否
     */
    @Override
    public boolean needsBottomSpace() {
        // Full-screen fragments, meaning those with showTitle set to false, report that they need
        // no bottom space.
        return !isFullScreen();
    }

    /**
     * 显示蓝牙断开的提示
     *
     * @param globalNetwork 网络环境
     */
    protected void showBluetoothTip(GlobalNetwork globalNetwork) {
        if (globalNetwork == null) {
            return;
        }

        // Reads the adapter state once; the layout code and the click listener both use this
        // captured value. A device with no adapter counts as disabled.
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = ba != null ? ba.isEnabled() : false;

        refreshContent(lay -> {
            LinearLayout layout = (LinearLayout) (LayoutInflater.from(getActivity())).inflate(R.layout.message_bluetooth, lay, false);
            ImageView iv = layout.findViewById(R.id.iv_icon);
            ImageView ivClose = layout.findViewById(R.id.iv_close);
            TextView tv = layout.findViewById(R.id.tv_message);
            TextView tvCheck = layout.findViewById(R.id.tv_check);

            iv.setImageResource(R.drawable.ble_disconnected);
            // Message priority: any existing connection wins, then an enabled adapter, otherwise
            // disabled. For example, no connection and the adapter off shows bluetooth_disable.
            tv.setText(globalNetwork.isConnectedAny() ? R.string.using_wan_but_ble_better : isEnabled ? R.string.bluetooth_reconnecting : R.string.bluetooth_disable);
            tvCheck.setText(R.string.check);
            tvCheck.setTextColor(getColorCompat(R.color.red));
            tvCheck.setGravity(Gravity.CENTER_VERTICAL);

            layout.setBackgroundColor(getResources().getColor(R.color.simplicityBackground));
            ivClose.setImageDrawable(UiUtils.getTintedDrawable(R.drawable.cha, ThemeColors.getThemeMode()));

            ivClose.setOnClickListener(v -> {
                // Turns off the static Global.bluetoothTipEnabled, so onNetworkStatus shows no tip
                // again, in any fragment that checks it, until the flag is set to true again.
                Global.bluetoothTipEnabled = false;
                clearContent(true);
            });

            lay.addView(layout);

            lay.setOnClickListener(v -> {
                // With the adapter on, this calls showBluetoothDisconnectedDialog. With it off, it
                // opens the system Bluetooth settings, and any failure to start that screen is
                // ignored.
                if (isEnabled) {
                    showBluetoothDisconnectedDialog();
                } else {
                    try {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    } catch (Exception ignore) {
                    }
                }
            });
        }, true);
    }

    /**
     * 清空内容
     *
     * @param autoHide 是否同时隐藏内容窗口。如果是，则调用hideContent。
     */
    protected void clearContent(boolean autoHide) {
        if (messageLayout == null) {
            return;
        }

        // Hides first, then removes the views, so with autoHide false the area keeps its
        // visibility but loses its contents.
        if (autoHide) {
            hideContent();
        }

        messageLayout.removeAllViews();
    }

    /**
     * 设置是否标题栏着色。
     *
     * @param isEnabled true 着色
     */
    public void setTintEnabled(boolean isEnabled) {
        // Writes the static flag, so it changes tinting for every TitleBarFragment, not just this
        // one.
        tintEnabled = isEnabled;
    }

    /**
     * 设置定制颜色。
     *
     * @param color 定制的颜色
     */
    protected void setCustomTint(int color) {
        // Applies the colour at once if the title bar exists, and records customTint and
        // customColor so onViewCreated uses them instead of the shared tint.
        setTitleBarColor(color);
        customTint = true;
        customColor = color;
        pendingBackground = null;
    }

    /**
     * 设置默认的着色颜色。这会强制改变autoTint设置。白色表示不着色。
     *
     * @param color 着色色彩
     */
    protected void setDefaultTintColor(int color) {
        Logger.info(TAG, "reInit... color: " + Integer.toHexString(color));
        boolean enabled;
        // White means no tint: it only clears the enabled flag and keeps the previous colour. Any
        // other colour, for example 0xFF2196F3, becomes the shared tint colour and enables
        // tinting. Either way the stored AppSettings values are no longer read by loadAutoTint.
        if (color == Color.WHITE) {
            enabled = false;
        } else {
            defaultTintColor = color;
            enabled = true;
        }
        tintEnabled = enabled;
        autoTintPending = false;
    }

    @Override
    public void onResumed() {
        super.onResumed();
        setVisible(true);
    }

    /**
     * Called immediately after {onCreateView(LayoutInflater,ViewGroup,Bundle)} has returned, but before any saved state has been restored in to the view. This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely created. The fragment's view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {onCreateView(LayoutInflater,ViewGroup,Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view == null) {
            return;
        }

        try {
            // Without a content layout from BaseFragment, nothing is built.
            LinearLayout contentLayout = getContentLayout();
            if (contentLayout == null) {
                return;
            }

            titleBar = createTitleBar();
            if (titleBar == null) {
                new Throwable("title bar is null").printStackTrace();
                Logger.error(TAG, "title bar is null at " + getClass().getSimpleName());
            }

            // A full-screen fragment still builds the block but keeps the title bar hidden.
            if (isFullScreen() && titleBar != null) {
                titleBar.setVisibility(View.GONE);

            } else if (titleBar != null) {
                titleBar.setVisibility(View.VISIBLE);
            }

            titleBlock = new LinearLayout(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleBlock.setLayoutParams(params);
            titleBlock.setOrientation(LinearLayout.VERTICAL);

            messageLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageLayout.setLayoutParams(messageParams);

            dividerView = new View(getContext());
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            dividerView.setBackgroundColor(getResources().getColor(R.color.simplicityLineColor));
            dividerView.setLayoutParams(dividerParams);

            // A view can have only one parent, so the title bar is detached from any previous
            // parent first; otherwise addView would throw.
            ViewParent titleBarParent = titleBar.getParent();
            if (titleBarParent != null && titleBarParent instanceof ViewGroup) {
                ((ViewGroup) titleBarParent).removeView(titleBar);
            }

            // Fixed order: title bar at 0, divider at 1, message area at 2. hideContent then
            // starts the divider and the area hidden.
            titleBlock.addView(titleBar, 0);
            titleBlock.addView(dividerView, 1);
            titleBlock.addView(messageLayout, 2);
            hideContent();

            // Choosing the tint: without a custom tint, the shared setting is loaded and applied
            // if enabled. With a custom tint, a non-white custom colour is applied, otherwise a
            // pending background if one is set.
            if (!customTint) {
                if (loadAutoTint()) {
                    setTitleBarColor(defaultTintColor);
                }

                // This second loadAutoTint call is only for the log line; the config was read on
                // the first call, so it returns the stored flag.
                Logger.info(TAG, "auto tint? " + loadAutoTint() + ", tint color: " + Integer.toHexString(defaultTintColor));

            } else if (customColor != Color.WHITE) {
                setTitleBarColor(customColor);

            } else if (pendingBackground != null) {
                setTitleBarBackground(pendingBackground);
            }
            // Index 0 puts the whole block above whatever the content layout already holds.
            contentLayout.addView(titleBlock, 0);

            onContentViewCreated(view, savedInstanceState);

        } catch (Exception e) {
            // Any exception while building is printed and swallowed, which also skips
            // onContentViewCreated.
            e.printStackTrace();
        }
    }

    /**
     * 判断该 Fragment 是否全屏
     *
     * @return 是否全屏
     */
    @Override
    public boolean isFullScreen() {
        // Full screen only when arguments exist and showTitle is explicitly false; missing
        // arguments or a missing key mean the title is visible.
        return getArguments() != null && !getArguments().getBoolean("showTitle", true);
    }

    /**
     * 首次调用时从配置读取着色设置
     *
     * @return 是否着色
     */
    protected boolean loadAutoTint() {
        // Reads config only on the first call in the process, and the result is shared by all
        // instances. A light status bar disables tinting, and the configured title colour becomes
        // the default tint colour.
        if (autoTintPending) {
            autoTintPending = false;
            tintEnabled = !AppSettings.isLightStatusBar();
            defaultTintColor = AppSettings.getTitleColor();
            Logger.info(TAG, "read from config, autoTint = " + tintEnabled + ", defaultColor = " + Integer.toHexString(defaultTintColor));
        }

        return tintEnabled;
    }

    /**
     * 获得内部的标题栏
     *
     * @return 标题栏
     */
    public ViewGroup getTitleBarView() {
        return titleBar;
    }

    /**
     * 设置标题栏颜色，着色。这里的主要目的为了简化操作。
     *
     * @param color 颜色
     */
    private void setTitleBarColor(int color) {
        // The status bar view, if BaseFragment provides one, gets the same colour as the title
        // bar.
        View statusBar = getStatusBarView();
        if (statusBar != null) {
            statusBar.setBackgroundColor(color);
        }

        if (titleBar != null) {
            titleBar.setBackgroundColor(color);
            // applyTintRecursive then switches the title bar's children to white.
            applyTintRecursive(titleBar);
        }
    }

    /**
     * 设置标题栏颜色。着色。这里的主要目的为了简化操作。
     *
     * @param itemDrawable 标题栏的背景
     */
    private void setTitleBarBackground(Drawable itemDrawable) {
        View statusBar = getStatusBarView();
        if (statusBar != null) {
            statusBar.setBackground(itemDrawable);
        }

        titleBar.setBackground(itemDrawable);
        applyTintRecursive(titleBar);
    }

    /**
     * 隐藏内容窗口
     */
    protected void hideContent() {
        // Both views exist only after onViewCreated; before that this does nothing.
        if (messageLayout != null && dividerView != null) {
            messageLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * 递归着色。Tag 为 false 的子视图跳过。
     *
     * @param host 宿主
     */
    private void applyTintRecursive(View host) {
        // A plain view is tinted itself. For a group, only its children are tinted, each one
        // before its own subtree. A child whose tag is Boolean false is skipped along with
        // everything under it, while any other tag or no tag is tinted. For example, a layout
        // tagged Boolean.FALSE keeps its inner TextView's colour.
        if (!(host instanceof ViewGroup)) {
            tintView(host);

        } else {
            ViewGroup group = (ViewGroup) host;
            int count = group.getChildCount();
            if (count > 0) {
                int i = 0;

                for (; i < count; ++i) {
                    View item = group.getChildAt(i);

                    if (item.getTag() == null || !(item.getTag() instanceof Boolean) || (Boolean) item.getTag()) {
                        tintView(item);
                        applyTintRecursive(item);
                    }
                }
            }
        }
    }

    /**
     * 显示内容窗口
     *
     * @param withDivider 是否带下划线
     */
    private void setContentVisible(boolean withDivider) {
        if (messageLayout != null && dividerView != null) {
            messageLayout.setVisibility(View.VISIBLE);
            // The area always becomes visible; the divider shows only when withDivider is true,
            // which comes from showsDivider.
            dividerView.setVisibility(withDivider ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 着色
     *
     * @param v 视图
     */
    private void tintView(View v) {
        // The colour is always white, whatever the tint colour. Only these three view kinds are
        // changed, and subclasses of TextView count as TextView.
        if (v instanceof TintImageView) {
            ((TintImageView) v).setTintColor(Color.WHITE);

        } else if (v instanceof TImageView) {
            ((TImageView) v).setTintColor(Color.WHITE);

        } else if (v instanceof TextView) {
            ((TextView) v).setTextColor(Color.WHITE);
        }
    }
}
