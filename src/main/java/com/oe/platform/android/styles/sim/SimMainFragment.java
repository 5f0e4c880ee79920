/*
 * Main screen that shows up to five module tabs over a ViewPager, under a title bar with Bluetooth
 * and gateway status icons and an add menu. createContentView binds the views and builds the
 * ordered module key list in a background task. setupPager then runs on the main thread to create
 * the adapter, tab labels and listeners. selectTab is the one place that restyles tabs, moves the
 * pager and sets the title, and both taps and swipes go through it. The shared moduleKeys list
 * maps each pager position to its module, and position 0 is always the home tab, where the title
 * bar and status bar are hidden.
 */
package com.oe.platform.android.styles.sim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.base.ServiceInfoListener;
import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.constant.GridDefaults;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.ModuleInfo;
import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.util.QrShareJoinController;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.TabFragmentPagerAdapter;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SimMainFragment extends TitleBarFragment implements ServiceInfoListener {

    private static final String TAG14 = SimMainFragment.class.getSimpleName();

    private ViewPager viewPager;
    /**
     * tabLayouts, iconViews and labelViews are parallel arrays of five slots. Slot i shows the
     * module at moduleKeys index i, which is also pager position i.
     */
    private LinearLayout[] tabLayouts;
    private TImageView[] iconViews;
    private TextView[] labelViews;

    private RelativeLayout titleLayout;
    private TintImageView bleStateIcon;
    private TintImageView wifiStateIcon;
    private TextView bleStateText;
    private TextView titleText;
    private TintImageView addIcon;
    private TabFragmentPagerAdapter pagerAdapter;
    private PopupWindow addPopup;
    /**
     * Ordered module keys. Index 0 is the home variant, index 4 becomes "more" when there are more
     * than five keys, and only the first five keys get tabs.
     */
    private List<String> moduleKeys = new ArrayList<>();
    /**
     * Starts at -1 so that the first selection always differs from it.
     */
    private int selectedTab = -1;

    private QrShareJoinController scanHelper;

    /**
     * Restyles every tab for the chosen position and moves the pager there. force reapplies the
     * styling even when that position is already selected. It reads pagerAdapter and moduleKeys,
     * so it may only run after setupPager.
     */
    private void selectTab(int position, boolean force) {
        if ((selectedTab == position) && !force) return;
        selectedTab = position;
        if (position > moduleKeys.size()) return;
        // Every visible tab except the chosen one gets the default color and its module's normal
        // icon; the chosen tab is restyled below.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (i != position) {
                int color = getResources().getColor(R.color.simIconDefaultColor);
                labelViews[i].setTextColor(color);
                iconViews[i].setImageResource(ModuleInfo.infos.get(moduleKeys.get(i)).normal);
                iconViews[i].setTintColor(color);
            }
        }
        // The home tab hides the content area. Other tabs refresh the network state only when
        // Global.flagE is set and Global.flagC is not.
        if (position == 0) hideContent();
        else if (!Global.flagC && Global.flagE) refreshNetworkThen(network, null);
        // The selected tab takes the theme color and the pressed icon of its module.
        int color = ThemeColors.getThemeMode();
        labelViews[position].setTextColor(color);
        iconViews[position].setTintColor(color);
        iconViews[position].setImageResource(ModuleInfo.infos.get(moduleKeys.get(position)).pressed);
        // No animation. The page listener calls back into this method, but selectedTab already
        // equals position, so that call returns at once.
        viewPager.setCurrentItem(position, false);
        titleText.setText(ModuleInfo.infos.get(moduleKeys.get(position)).text);
        // The home tab (position 0) shows neither the title bar nor the status bar view; every
        // other tab shows both.
        titleLayout.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        View statusBarView = getStatusBarView();
        if (statusBarView != null) statusBarView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the tabs once the module list is ready. The inflater is kept by the add-menu listener
     * so it can inflate the popup later.
     */
    private void setupPager(LayoutInflater inflater) {
        // Allows at most five tabs. For example, seven keys give five tabs, while three keys give
        // three tabs with slots 3 and 4 hidden.
        int maxModuleSize = moduleKeys.size() <= 5 ? moduleKeys.size() : 5;
        if (maxModuleSize < labelViews.length)
            for (int i = maxModuleSize; i < tabLayouts.length; i++) tabLayouts[i].setVisibility(View.GONE);
        // The adapter is created only once and reads moduleKeys live, so its count and pages
        // follow the list's current contents.
        if (pagerAdapter == null) pagerAdapter = new TabFragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return moduleKeys.size() <= 5 ? moduleKeys.size() : 5;
            }

            @Override
            public BaseFragment getItem(int position) {
                // Each page is built by reflection from the module's registered class, which must
                // be a BaseFragment with a public no-argument constructor. A module with no class
                // falls back to SimDeviceListFragment.
                String module = moduleKeys.get(position);
                Class<?> clazz = ModuleInfo.infos.get(module).clazz;
                if (clazz == null) clazz = SimDeviceListFragment.class;
                try {
                    BaseFragment fragment = (BaseFragment) clazz.newInstance();
                    Bundle args = new Bundle();
                    args.putBoolean("fromMain", true);
                    // The "more" page gets every key from index 5 on. With keys home, a, b, c,
                    // more, d, e it receives d and e.
                    if ("more".equals(module)) {
                        ArrayList<String> modules = new ArrayList<>();
                        for (int i = 5; i < moduleKeys.size(); i++) modules.add(moduleKeys.get(i));
                        args.putStringArrayList("modules", modules);
                    } else {
                        // Other pages are told to hide their own title, because this fragment's
                        // title bar shows the module name. The store page also gets its key as its
                        // mode.
                        args.putBoolean("showTitle", false);
                        if ("store".equals(module)) args.putString("mode", module);
                    }
                    fragment.setArguments(args);
                    return fragment;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If reflection fails, a plain device page without the fromMain flag is shown in
                // its place.
                SimDeviceListFragment fragment = new SimDeviceListFragment();
                Bundle args = new Bundle();
                args.putBoolean("showTitle", false);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public long getItemId(int position) {
                // Ids come from the module key, so a page keeps its fragment identity as long as
                // its key stays the same.
                return moduleKeys.get(position).hashCode();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        if (pagerAdapter.getCount() < 5) for (int i = pagerAdapter.getCount(); i < tabLayouts.length; i++) {
            tabLayouts[i].setVisibility(View.GONE);
        }
        // Each visible tab gets its module label and a click listener. position is copied into a
        // final local so that every lambda keeps its own index.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            labelViews[i].setText(ModuleInfo.infos.get(moduleKeys.get(i)).text);
            final int position = i;
            tabLayouts[i].setOnClickListener(v -> selectTab(position, false));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position, false);
            }
        });
        // Forced so the current page is styled even when selectedTab already holds it, as when
        // setupPager runs again for a recreated view.
        selectTab(viewPager.getCurrentItem(), true);
        addIcon.setOnClickListener(addIconView -> {
            // The network is fetched lazily. When none is active, a notice is shown, and any
            // dismissal of it, by button or otherwise, opens the network list.
            if (network == null) network = CoreData.getInstance().getCurrentNetwork();
            if (network == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(addIconView.getContext());
                builder.setTitle(R.string.cozy_tips);
                builder.setMessage(R.string.not_select_network);
                builder.setOnDismissListener(dialog -> openFragment(SimNetlistFragment.class));
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                builder.show();
                return;
            }
            // The popup is built on first use and reused afterwards. Its listeners read this
            // fragment's network field each time rather than a copy taken at build time.
            if (addPopup == null) {
                addPopup = new PopupWindow(getContext());
                View contentView = inflater.inflate(R.layout.menu_sim_add, null, false);
                LinearLayout lLAddDev = contentView.findViewById(R.id.ll_add_device);
                LinearLayout lLAddGroup = contentView.findViewById(R.id.ll_add_group);
                LinearLayout lLScan = contentView.findViewById(R.id.ll_scan);
                LinearLayout lLSync = contentView.findViewById(R.id.ll_sync);
                LinearLayout lLShare = contentView.findViewById(R.id.ll_share);
                LinearLayout lLAddRoom = contentView.findViewById(R.id.ll_add_room);
                LinearLayout lLAddScene = contentView.findViewById(R.id.ll_add_scene);
                LinearLayout lLHelp = contentView.findViewById(R.id.ll_help);
                // Each menu action dismisses the popup before starting its work.
                lLSync.setOnClickListener(v -> {
                    addPopup.dismiss();
                    UiUtils.showShortToastRes(R.string.synchronizing_network);
                    // A second toast reports the outcome once the sync callback fires.
                    SdkUtil.syncNetwork(network, success -> UiUtils.showShortToastRes(success ? R.string.operate_success
                            : R.string.operate_failed));
                });
                lLShare.setOnClickListener(v -> {
                    addPopup.dismiss();
                    SdkUtil.shareNetwork();
                });
                lLAddDev.setOnClickListener(v -> {
                    addPopup.dismiss();
                    UiUtils.showAddGuideDialog(this);
                });
                lLAddGroup.setOnClickListener(v -> {
                    addPopup.dismiss();
                    SdkUtil.showCreateGroupDialog(getActivity(), (request, errCode, errMessage) -> {
                        String tipText;
                        if (errCode == TransactionQueue.ERROR_NONE) {
                            tipText = getString(R.string.operate_success);
                        } else if (errCode == TransactionQueue.ERROR_TIMEOUT) {
                            tipText = getString(R.string.timeout);
                        } else {
                            tipText = getString(R.string.unknown_error) + ": " + errCode;
                        }
                        UiUtils.showToastText(tipText, false);
                        if (errCode == TransactionQueue.ERROR_NONE) {
                            Bundle args = new Bundle();
                            NetworkConfig.ContentTrans groupContent = ((NetTrans.TransGroupAdd) request).group;
                            args.putString("uniId", groupContent.groupId.toString());
                            args.putString("name", groupContent.name);
                            openFragmentWith(SimEditGroup.class, args);
                        }
                    });
                });
                lLScan.setOnClickListener(v -> {
                    addPopup.dismiss();
                    SdkUtil.openCameraScanner(this, SimLoginFragment.class);
                });
                lLAddRoom.setOnClickListener(v -> {
                    addPopup.dismiss();
                    SdkUtil.showCreateRoomDialog(network, null);
                });
                lLAddScene.setOnClickListener(v -> {
                    addPopup.dismiss();
                    SdkUtil.showCreateSceneDialog(network, roomResult -> {
                        // A null result means no scene was created, so nothing opens. Otherwise
                        // the result goes through Global.setPendingValue and its id through the
                        // arguments.
                        if (roomResult == null) return;
                        Bundle args = new Bundle();
                        args.putString("uniId", roomResult.sceneID.toString());
                        Global.setPendingValue(roomResult);
                        openFragmentWith(SceneEditFragment.class, args);
                    });
                });
                // The help entry is hidden, so users cannot reach its listener from this menu.
                lLHelp.setVisibility(View.GONE);
                lLHelp.setOnClickListener(v -> {
                    addPopup.dismiss();
                    Bundle args = new Bundle();
                    args.putString("url", "https://help.example/guide");
                    openFragmentWith(SimBrowserFragment.class, args);
                });
                addPopup.setContentView(contentView);
                addPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                addPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Making the popup focusable and giving it a transparent background drawable lets
                // it take key events and close on an outside touch.
                addPopup.setFocusable(true);
                addPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                addPopup.setAnimationStyle(R.style.SimplePop);
            }
            // Each tap shows the popup anchored below the add icon.
            addPopup.showAsDropDown(addIconView);
        });
        bleStateIcon.setOnClickListener(v -> {
            UiUtils.zoomView(v);
            // Asks the connection monitor to refresh, then acts on the connection state. When
            // connected it shows a toast and the Bluetooth info; otherwise it shows the
            // disconnected dialog.
            CoreData.getInstance().comms.getCommConfig().startDetect();
            if (isConnected()) {
                showToastRes(R.string.bluetooth_already_connected);
                UiUtils.showBluetoothInfo(SimMainFragment.this);
            } else showBluetoothDisconnectedDialog();
        });
        wifiStateIcon.setOnClickListener(v -> {
            UiUtils.zoomView(v);
            // Same flow as the Bluetooth icon, but for gateway reachability and the network info.
            CoreData.getInstance().comms.getCommConfig().startDetect();
            if (isReachable()) {
                showToastRes(R.string.gateway_already_connected);
                UiUtils.showNetworkInfo(SimMainFragment.this);
            } else showNetworkDisconnectedDialog();
        });
    }

    @Override
    protected ViewGroup createTitleBar() {
        // titleLayout is assigned in createContentView, so that method must have run before this
        // one is called.
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout frameView = (LinearLayout) inflater.inflate(R.layout.frag_sim_main, container, false);
        LinearLayout tab0 = frameView.findViewById(R.id.ll0);
        LinearLayout tab1 = frameView.findViewById(R.id.ll1);
        LinearLayout tab2 = frameView.findViewById(R.id.ll2);
        LinearLayout tab3 = frameView.findViewById(R.id.ll3);
        LinearLayout tab4 = frameView.findViewById(R.id.ll4);
        tabLayouts = new LinearLayout[]{
                tab0,
                tab1,
                tab2,
                tab3,
                tab4
        };
        iconViews = new TImageView[]{
                tab0.findViewById(R.id.iv0),
                tab1.findViewById(R.id.iv1),
                tab2.findViewById(R.id.iv2),
                tab3.findViewById(R.id.iv3),
                tab4.findViewById(R.id.iv4)
        };
        labelViews = new TextView[]{
                tab0.findViewById(R.id.tv0),
                tab1.findViewById(R.id.tv1),
                tab2.findViewById(R.id.tv2),
                tab3.findViewById(R.id.tv3),
                tab4.findViewById(R.id.tv4)
        };
        titleLayout = frameView.findViewById(R.id.rl_title);
        bleStateIcon = titleLayout.findViewById(R.id.iv_ble_state);
        wifiStateIcon = titleLayout.findViewById(R.id.iv_wifi_state);
        bleStateText = titleLayout.findViewById(R.id.tv_ble_state);
        titleText = titleLayout.findViewById(R.id.tv_title);
        addIcon = titleLayout.findViewById(R.id.iv_add);
        viewPager = frameView.findViewById(R.id.vp_main);
        // The list lives on the fragment instance, so it is emptied before a recreated view
        // rebuilds it.
        moduleKeys.clear();
        // The QR share helper listens from here until onViewDestroyedHook turns it off. Its action
        // opens the network list.
        scanHelper = new QrShareJoinController(getActivity(), null);
        scanHelper.setAction(() -> openFragment(SimNetlistFragment.class));
        scanHelper.setListening(true);
        runBackgroundTask(() -> {
            // Runs off the main thread. Any stored home or recent entries are removed, then the
            // home variant is put first: homeForPad in debug mode, home otherwise.
            final List<String> keys = new ArrayList<>(AppSettings.getTabs());
            keys.remove("recent");
            keys.remove("home");
            if (AppSettings.debugMode) keys.add(0, "homeForPad");
            else keys.add(0, "home");
            Logger.info(TAG14, "Get support modules:" + keys);
            // When there are more keys than the default span, the whole list is replaced by the
            // default tabs, and no home entry is inserted into them here.
            if (keys.size() > GridDefaults.defaultSpan) {
                keys.clear();
                keys.addAll(AppSettings.getDefaultTabs());
            }
            // Inserting "more" at index 4 pushes the fifth key onward. For example, home, a, b, c,
            // d, e becomes home, a, b, c, more, d, e, so the fifth tab opens the overflow page.
            if (keys.size() > 5) keys.add(4, "more");
            // The pager is built on the main thread, and only while the fragment is still alive.
            postIfAlive(() -> {
                moduleKeys.clear();
                moduleKeys.addAll(keys);
                setupPager(inflater);
            });
        });
        return frameView;
    }

    @Override
    public void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        super.onContentViewCreated(contentView, savedInstanceState);
        // Applies the same home-tab rule as selectTab before any selection has been made.
        int currentItem = viewPager.getCurrentItem();
        titleLayout.setVisibility(currentItem == 0 ? View.GONE : View.VISIBLE);
        View statusBarView = getStatusBarView();
        if (statusBarView != null)
            statusBarView.setVisibility(currentItem == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onServiceInfo(ServiceInfo info) {
        // A module among the first five keys has a tab, so the pager switches to it and the page
        // listener restyles the tabs. Any other module opens its own fragment.
        int position = moduleKeys.indexOf(info.getModuleKey());
        if ((position != -1) && (position < 5)) viewPager.setCurrentItem(position);
        else openFragment(info.getClazz());
    }

    @Override
    protected void onNetworkStatus(GlobalNetwork network, boolean bluetoothStatus, boolean reachable, boolean cloudConnected) {
        // Status can arrive before the views exist, so each stage checks its views first.
        if (viewPager == null) return;
        // The base handling of the network status runs only when the home tab is not showing.
        if (viewPager.getCurrentItem() != 0) {
            super.onNetworkStatus(network, bluetoothStatus, reachable, cloudConnected);
        }
        if (bleStateIcon == null) return;
        bleStateIcon.setTint(false);
        wifiStateIcon.setTint(false);
        // With tinting enabled the white drawables are used; the icons' own tint is switched off
        // in either case.
        if (TitleBarFragment.isTintEnabled()) {
            bleStateIcon.setImageResource(bluetoothStatus ? R.drawable.ble_connected_white : R.drawable.ble_disconnected_white);
            wifiStateIcon.setImageResource(reachable ? R.drawable.wifi_connected_white : R.drawable.wifi_disconnected_white);
        } else {
            bleStateIcon.setImageResource(bluetoothStatus ? R.drawable.ble_connected : R.drawable.ble_disconnected);
            wifiStateIcon.setImageResource(reachable ? R.drawable.wifi_connected : R.drawable.wifi_disconnected);
        }
        // The Bluetooth text appears only while Bluetooth is disconnected.
        bleStateText.setVisibility(bluetoothStatus ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG14, "processActivityResult of request code: " + requestCode);
        // A cancel is always consumed with a toast. An OK without data, and any other result code,
        // ends in the invalid-QR toast below.
        switch (resultCode) {
            case Activity.RESULT_CANCELED: // 0
                Logger.verbose(TAG14, "operation cancelled!");
                UiUtils.showToastRes(R.string.user_cancel_operation, true);
                return true;
            case Activity.RESULT_OK: // -1
                if (data == null) break; // check invalid
                switch (requestCode) {
                    // Both QR request codes read the scan text, and an empty result is rejected.
                    // Only a share code arriving with request code 49374 is handed to scanHelper;
                    // everything else is reported as invalid.
                    case 12345:
                    case 49374:
                        String result = data.getStringExtra("qrcode_result");
                        if (TextUtils.isEmpty(result)) {
                            UiUtils.showToastRes(R.string.invalid_qr, true);
                            return true;
                        }
                        if ((requestCode == 49374) && SdkUtil.isShareCode(result)) {
                            scanHelper.handleActivityResult(requestCode, resultCode, data);
                            return true;
                        }
                        UiUtils.showShortToastRes(R.string.invalid_qr);
                        return true;
                    default:
                        // Other request codes go to the base handling.
                        return super.dispatchActivityResult(requestCode, resultCode, data);
                }
        }
        UiUtils.showToastRes(R.string.invalid_qr, true);
        return true;
    }

    @Override
    public boolean isNestedActive() {
        // An open add popup is dismissed and the call is consumed; otherwise the base class
        // decides.
        if (addPopup != null && addPopup.isShowing()) {
            addPopup.dismiss();
            return true;
        } else return super.isNestedActive();
    }

    @Override
    public void onViewDestroyedHook() {
        super.onViewDestroyedHook();
        // Pairs with setListening(true) in createContentView, so the helper stops listening once
        // the view is gone.
        scanHelper.setListening(false);
    }

    @Override
    public void onResumed() {
        setVisible(true);
    }

}
