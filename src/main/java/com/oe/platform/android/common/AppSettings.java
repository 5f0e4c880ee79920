/*
 * Keeps app-wide UI, account and network settings as static state, backed by the SharedPreferences
 * files acc, config and mdconfig with in-memory caches in front. getCurrentNetwork chooses the
 * network to show, preferring the saved id, and hands it to switchNetwork. switchNetwork makes it
 * current in the network manager, clears SdkUtil caches and Global targets, and persists the id.
 * Theme colour and tabs are resolved once and cached. Several getters depend on getAccountType,
 * which classifies the account by comparing its id with KnownAccountIds. setAppContext must run
 * before any method that reads appContext, since they dereference it without a check.
 */
package com.oe.platform.android.common;

import android.content.Context;
import android.text.TextUtils;

import app.account.AccountManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.util.NetworkUtil;
import com.oe.platform.android.util.PrefsStorage;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.TintedProgressDialog;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.solution.UserConfigs;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AppSettings {
    public static boolean debugMode = false;

    private static boolean contextLocked = false;

    private static Context appContext;

    /**
     * Candidate order: the saved id, then the first network of this account whose role has not
     * expired. For example, if the saved network's role expired yesterday, the loop below picks
     * the next usable network. If none qualifies, null is returned and no switch happens.
     */
    public static GlobalNetwork getCurrentNetwork() {
        UniId cuid = PrefsStorage.loadUniId(UiUtils.getContext(),
                AccountManager.getInstance().userName);
        if (cuid != null) {
            // Without a saved id, the id from the last switch is kept, which is (0, 0) before any
            // switch.
            currentNetworkId = cuid;
        }

        GlobalNetwork current = CoreData.getInstance().networkManager.getNetwork(currentNetworkId);

        UniId accId = new UniId(AccountManager.getInstance().getUserId());
        // A saved network that no longer lists this account's user is dropped, not shown.
        if (current != null && !current.hasMember(accId)) {
            Logger.info(logTag, "Last displayed network(" + current + ") is no longer for account user: " + accId);
            current = null;
        }

        if (current != null) {
            NetworkConfig.DeviceRootConfig.UserRole role = current.getRoleInfo(accId);
            // An expire time of 0 or less means no expiry; a positive time at or before now makes
            // the role unusable.
            if (role.getShareEndUtc() > 0 && role.getShareEndUtc() <= System.currentTimeMillis())
                current = null;
        }

        if (current == null) {
            Map<UniId, GlobalNetwork> networks = CoreData.getInstance().networkManager.getNetworksForUser(accId);
            if (networks.size() > 0) {
                Iterator<GlobalNetwork> iterator = networks.values().iterator();
                // Stops at the first network with a usable role, in the map's iteration order.
                while (current == null && iterator.hasNext()) {
                    current = iterator.next();
                    NetworkConfig.DeviceRootConfig.UserRole role = current.getRoleInfo(accId);
                    if (role.getShareEndUtc() > 0 && role.getShareEndUtc() <= System.currentTimeMillis())
                        current = null;
                }
            } else {
                Logger.error(logTag, "User has no networks, full pull-network is required: {" +
                        " userID: " + accId + " }.");
            }
        }

        if (current != null) {
            // Switching also persists this network's id, so the next call starts from it.
            AppSettings.switchNetwork(current);
        }

        return current;
    }

    public static boolean isLegacyMode() {
        return false;
    }

    public static int getStyleCount() {
        return 3;
    }

    //默认的标签
    public static List<String> getDefaultTabs() {
        // Each call builds a new mutable list, so callers may edit the result without touching
        // other callers.
        String[] that = {
                "home",
                "device",
                "group",
                "scene",
                "statistic",
                "project",
                "security",
                "timer",
                "room",
                "setting",
        };
        List<String> r = new ArrayList<>();
        Collections.addAll(r, that);
        return r;
    }

    /**
     * Also a new list per call; getBlockList caches one of these as its fallback.
     */
    public static ArrayList<String> getDefaultBlockList() {
        ArrayList<String> list = new ArrayList<>();
        list.add("scene");
        list.add("security");
        list.add("timer");
        list.add("music");
        list.add("env");
        return list;
    }

    /**
     * For these caches -1 (or null) means not loaded yet.
     */
    private static List<String> cachedTabs = null;
    private static int cachedThemeColor = -1;
    public static int cachedAccountType = -1;
    private static int cachedHomeStyle = -1;

    //缓存的获取的网络
    public static UniId currentNetworkId = new UniId(0L, 0L);


    private static final String logTag = "l";

    /**
     * Looks up a system dimension by name and truncates it to int. On any exception it converts
     * defaultValue from dp to px instead, e.g. 25 becomes dpToPx(25).
     */
    public static int getDimen(String key, int defaultValue) {
        try {
            float result = NetworkUtil.getSystemDimension(UiUtils.getContext(), key);
            return (int) result;
        } catch (Exception e) {
            e.printStackTrace();
            return UiUtils.dpToPx((float) defaultValue);
        }
    }

    public static boolean isTitleBarWhite() {
        return UiUtils.getPrefBoolean("acc",
                "whiteStatusBg", false);
    }

    public static void setTitleBarWhite(boolean white) {
        Logger.info(logTag, "set title bar to white? " + white);
        UiUtils.putPrefBoolean("acc", "whiteStatusBg", white);
    }

    public static boolean isLightStatusBar() {
        return getAccountType() == 0 && isTitleBarWhite();
    }

    private static int cachedStatusBarHeight = 0;

    public static int getStatusBarHeight() {
        // 0 marks "not computed", so a lookup that yields 0 is repeated on every call.
        if (cachedStatusBarHeight == 0) {
            // get status bar height
            int resourceId = AppSettings.getDimen("status_bar_height", 25);
            cachedStatusBarHeight = resourceId;
        }
        return cachedStatusBarHeight;
    }

    private static int cachedNavBarHeight = 0;

    public static int getNavBarHeight() {
        if (cachedNavBarHeight == 0) {
            // get navigation bar height
            int resourceId = AppSettings.getDimen("navigation_bar_height", 48);
            cachedNavBarHeight = resourceId;
        }
        return cachedNavBarHeight;
    }

    /**
     * Reads the "normal" value from the vendor config of a device (CoreData.vendors). Any
     * exception, such as no current network or unknown device, gives an empty string.
     */
    public static String getNetworkLabel(UniId uniId) {
        String s = "";
        try {
            UserConfigs.DeviceContext config = CoreData.getInstance().vendors.getConfig(uniId, false);
            if (config != null && config.getOrDefault("normal", (String) null) != null) {
                s = config.getOrDefault("normal", (String) null);
            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Never returns null: a missing name or any failure on the way yields an empty string.
     */
    public static String getAccountName() {
        String s = "";
        try {
            s = AccountManager.getInstance().getUserInfo().baseInfo.nickName;
            if (s == null) s = "";
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Ignored once contextLocked is true; the first context then stays in use.
     */
    public static void setAppContext(Context context) {
        if (!contextLocked)
            AppSettings.appContext = context;
    }

    public static void setHomeStyle(int style) {
        // Skips the write when the style equals the cache; since the cache starts at -1, the first
        // call always writes.
        if (cachedHomeStyle != style) {
            appContext.getSharedPreferences("acc", Context.MODE_PRIVATE).edit().putInt("homeStyle", style).apply();
            cachedHomeStyle = style;
        }
    }

    public static int getHomeStyle() {
        // Until setHomeStyle runs, every call rereads the preference with default 0, because this
        // getter does not fill the cache.
        return cachedHomeStyle == -1 ? appContext.getSharedPreferences("acc", Context.MODE_PRIVATE).getInt("homeStyle", 0) : cachedHomeStyle;
    }

    /**
     * Pushes the colour into the widget default tints at once, then caches and persists it.
     */
    public static void setThemeColor(int color) {
        TintImageView.setDefaultTintColor(color);
        TintedProgressDialog.defaultTint = color;
        cachedThemeColor = color;
        appContext.getSharedPreferences("acc", Context.MODE_PRIVATE).edit().putInt("themeColor", color).apply();
    }

    public static int getThemeColor() {
        if (cachedThemeColor != -1) return cachedThemeColor;

        int color;

        // Account types 1 and 2 always use a fixed resource colour; only type 0 reads the stored
        // themeColor. The result is cached, so later changes to the account type do not alter it.
        switch (getAccountType()) {
            case 1:
                color = appContext.getResources().getColor(R.color.greenDefault);
                break;
            case 2:
                color = appContext.getResources().getColor(R.color.blueDefault);
                break;
            default:
                color = appContext.getSharedPreferences("acc", Context.MODE_PRIVATE).getInt("themeColor", appContext.getResources().getColor(R.color.simplicityDefaultThemeColor));
        }

        cachedThemeColor = color;
        return cachedThemeColor;
    }

    /**
     * Maps the account id (the owner of the vendor app config) to 1 for the green id, 2 for the
     * blue id, and 0 for anything else, no id or any exception. The value is computed once and kept in the public cachedAccountType, which
     * must be set back to -1 to force a new check.
     */
    public static int getAccountType() {
        if (cachedAccountType != -1) return cachedAccountType;

        try {
            UserConfigs.App app = CoreData.getInstance().vendors.getAppConfig();
            UniId accountId = app == null ? null : app.userId;
            if (accountId != null) {
                Logger.debug(logTag, accountId.toString());
                if (accountId.equals(KnownAccountIds.greenAccountId)) {
                    cachedAccountType = 1;
                } else if (!accountId.equals(KnownAccountIds.defaultAccountId) && accountId.equals(KnownAccountIds.blueAccountId)) {
                    cachedAccountType = 2;
                } else {
                    cachedAccountType = 0;
                }
            } else {
                cachedAccountType = 0;
            }
            return cachedAccountType;
        } catch (Exception e) {
            return cachedAccountType = 0;
        }

    }

    public static boolean isChineseLocale() {
        // Decided by the country of the current configuration locale, case-insensitively, not by
        // the language.
        return "CN".equalsIgnoreCase(UiUtils.getContext().getResources().getConfiguration().locale.getCountry());
    }

    public static void setTitleColor(int color) {
        UiUtils.putPrefInt("acc", "titleColor", color);
    }

    public static int getTitleColor() {
        return UiUtils.getPrefInt("acc", "titleColor",
                UiUtils.getColor(R.color.blackTitleBar));
    }

    public static boolean switchNetwork(GlobalNetwork global) {
        return switchNetwork(global, false);
    }

    /**
     * When the network manager refuses the switch, a prompt is shown and no state changes.
     * Otherwise the id is updated first and the per-network caches are cleared, so data from the
     * previous network is not reused. The id is persisted last.
     */
    public static boolean switchNetwork(GlobalNetwork global, boolean forceSwitch) {
        if (!CoreData.getInstance().networkManager.switchTo(global, forceSwitch)) {
            UiUtils.showShortToastRes(R.string.switch_later);
            return false;
        }
        Logger.debug(logTag, "switch to network" + global);
        currentNetworkId = global.getLocalId();
        SdkUtil.deviceCache.clear();
        SdkUtil.groupCache.clear();
        SdkUtil.configCache.clear();

        Global.clearTargets();

        //保存网络ID
        PrefsStorage.saveValue(UiUtils.getContext(),
                AccountManager.getInstance().userName, 3, currentNetworkId);

        return true;
    }

    private static ArrayList<String> blockConfig = null;

    /**
     * Stores the list's toString text, which getBlockList later parses as a JSON array. It does
     * not update the blockConfig cache.
     */
    public static void saveBlockList(ArrayList<String> blocks) {
        UiUtils.putPrefString("config", "common_block_config", blocks.toString());
    }

    public static ArrayList<String> getBlockList() {
        // A list parsed from preferences is returned without being cached, so the stored text is
        // read again next time. Only the default list or setBlockList fill blockConfig.
        if (blockConfig != null) return blockConfig;
        String res = UiUtils.getPrefString("config", "common_block_config", "");
        if (!TextUtils.isEmpty(res)) {
            try {
                JSONArray array = new JSONArray(res);
                ArrayList<String> blocks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    blocks.add(array.getString(i));
                }
                return blocks;
            } catch (JSONException e) {
                e.printStackTrace();
                // Unparsable stored text is blanked, so later calls go straight to the default
                // list.
                UiUtils.putPrefString("config", "common_block_config", "");
            }
        }
        blockConfig = getDefaultBlockList();
        return blockConfig;
    }

    public static void setBlockList(ArrayList<String> blocks) {
        blockConfig = blocks;
    }

    public static List<String> getTabs() {
        // An empty cached list counts as not cached.
        if (cachedTabs != null && !cachedTabs.isEmpty()) return cachedTabs;

        String[] that = {
                "home",
                "device",
                "group",
                "scene",
                "statistic",
                "project",
                "security",
                "timer",
                "room",
                "setting",
        };

        try {
            // The stored tab list is keyed by the value of AccountManager.getInstance().getDisplayName() in the mdconfig file.
            String cachedString = UiUtils.getPrefString("mdconfig", AccountManager.getInstance().getDisplayName(), null);

            Gson gson = new Gson();

            if (TextUtils.isEmpty(cachedString)) {
                // First use: the tabs come from the vendor app template (supportModels.main),
                // seeded with the default names. They fall back to the defaults if empty and are written as JSON
                // for next time.
                UserConfigs.App app = CoreData.getInstance().vendors.getAppConfig();
                cachedTabs = app == null || app.templateConfig == null ? null
                        : app.templateConfig.buildSupportModels(that).models;

                if (cachedTabs == null || cachedTabs.isEmpty())
                    cachedTabs = getDefaultTabs();

                UiUtils.putPrefString("mdconfig", AccountManager.getInstance().getDisplayName(), gson.toJson(cachedTabs));
            } else {
                // The TypeToken keeps the element type, so Gson yields a List of String.
                cachedTabs = gson.fromJson(cachedString, new TypeToken<List<String>>() {
                }.getType());
            }

            if (cachedTabs == null || cachedTabs.isEmpty())
                cachedTabs = getDefaultTabs();
            return cachedTabs;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the defaults are returned but not cached, so the next call tries
            // again.
            return getDefaultTabs();
        }
    }

    /**
     * Account ids that getAccountType compares against to choose account types 1 and 2.
     */
    public final static class KnownAccountIds {
        public final static UniId greenAccountId = new UniId("01247009-9853-8644-7af4-967426796421");

        public final static UniId defaultAccountId = new UniId("01247009-7864-9853-8644-967426796421");

        public final static UniId blueAccountId = new UniId("01247009-7864-9853-8644-967426796422");

        static {
            new UniId("3457293f-f8f6-48e4-8646-fb86092b6d0a");
            new UniId("25fe24da-293c-45eb-b479-ffdcb2ab770d");
            new UniId("8645c859-f4eb-4647-9a6b-cb870c82c214");
            new UniId("78090d8d-d14f-4417-8561-839f2829a3ad");
        }
    }
}
