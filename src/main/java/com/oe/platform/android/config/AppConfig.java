/*
 * Keeps app-wide settings in static state: theme and home style, title and status bar look, tab
 * names, account and network details, and system bar sizes. Home style, theme color and the saved
 * account go through appContext to the "acc" preferences file, so setContext must run before those
 * methods are called. getPref and putPref use the separate "default_app_conf" file from
 * CoreData.context. Tab names, theme color and bar heights are cached in static fields after their
 * first read and are not reread while the process lives. Network getters walk the CoreData network
 * store and return "" when any link is null or throws, while findCurrentNetwork and selectNetwork
 * restore and persist the chosen network for each user name.
 */
package com.oe.platform.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oe.platform.android.util.NetworkUtil;
import com.oe.platform.android.util.PrefsStorage;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.TintedProgressDialog;
import app.account.AccountManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.model.network.NetworkConfig;
import com.ws.up.frame.network.GlobalNetwork;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 应用程序配置
 */
public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();
    /**
     * Cache for getTabNames; once it holds a non-empty list that list is returned as is, so later
     * changes to the stored prefs are not seen.
     */
    private static List<String> tabNames = null;

    public static int tintColor = -1;
    private static Context appContext;
    private static boolean contextLocked = false;
    /**
     * -1 marks "not loaded yet"; a stored color of -1 (opaque white as an ARGB int) is
     * indistinguishable from that marker, so it is reread on every call.
     */
    private static int themeColor = -1;
    /**
     * -1 marks "not read yet"; getHomeStyle does not fill it, only setHomeStyle does.
     */
    private static int homeStyle = -1;
    /**
     * Starts as (0, 0) and is replaced by the id saved for the user in findCurrentNetwork or by a
     * successful selectNetwork.
     */
    public static UniId currentNetworkId = new UniId(0L, 0L);

    /**
     * 0 marks "not measured"; see getStatusBarHeight and getNavigationBarHeight.
     */
    private static int statusBarHeight = 0;
    private static int navigationBarHeight = 0;

    /**
     * getThemeStyle returns only themeStyleSimple, so the green and blue branches of getThemeColor
     * are not reached.
     */
    private static final int themeStyleSimple = 0x00;
    private static final int themeStyleGreen = 0x01;
    private static final int themeStyleBlue = 0x02;

    /**
     * 用于判断当前是否具有默认的白色风格
     */
    public static boolean isDefaultWhiteStyle() {
        // Since the style is always simple, this reduces to the whiteStatusBg pref, which defaults
        // to false.
        return getThemeStyle() == themeStyleSimple
                && isWhiteStatusBg();
    }

    public static void setHomeStyle(int style) {
        // Compares against the cache, not the stored value, so while the cache is still -1 any
        // style is written.
        if (homeStyle != style) {
            appContext.getSharedPreferences("acc", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("homeStyle", style)
                    .apply();
            homeStyle = style;
        }
    }

    public static int getHomeStyle() {
        // On a cache miss the stored value (default 0) is returned without filling the cache, so
        // each call reads prefs until setHomeStyle runs.
        if (homeStyle != -1) return homeStyle;
        return appContext.getSharedPreferences("acc", Context.MODE_PRIVATE)
                .getInt("homeStyle", 0);
    }

    /**
     * 获取主题风格
     */
    public static int getThemeStyle() {
        return themeStyleSimple;
    }

    public static void setTitleColor(int color) {
        UiUtils.putPrefInt("acc", "titleColor", color);
    }

    public static int getTitleColor() {
        // Falls back to the blackTitleBar color resource when no title color was ever saved.
        return UiUtils.getPrefInt("acc", "titleColor", UiUtils.getColor(R.color.blackTitleBar));
    }

    public static void setWhiteStatusBg(boolean isWhite) {
        UiUtils.putPrefBoolean("acc", "whiteStatusBg", isWhite);
    }

    public static boolean isWhiteStatusBg() {
        return UiUtils.getPrefBoolean("acc", "whiteStatusBg", false);
    }

    public static String getAccountName(){
        String accountName = "";
        try {
            // Any null along this chain throws and is caught, so the result is never null and is
            // "" when no account is loaded.
            accountName = CoreData.getInstance().account.getAccount().getName();
            if (accountName == null) accountName = "";
        } catch (Exception ignored) {
        }
        return accountName;
    }

    public static String getAccountToken(){
        String token = "";
        try {
            token = CoreData.getInstance().account.getSession().getToken();
            if (token == null) token = "";
        } catch (Exception ignored) {
        }
        return token;
    }

    /**
     * Builds a new mutable list on each call, so callers may change it without touching the cache.
     */
    public static List<String> getDefaultTabNames() {
        String[] names = new String[]{"recent", "device", "group", "scene", "room", "timer", "setting"};
        List<String> tabNames = new ArrayList<>();
        Collections.addAll(tabNames, names);
        return tabNames;
    }

    /**
     * Lookup order is the in-memory cache, then a JSON list in "mdconfig", then the account's
     * module config with defaultNames as its fallback, then the built-in list. A list taken from
     * the module config is saved as JSON so later calls read it from prefs. Any exception returns
     * the built-in list without caching it, so the next call tries again.
     */
    public static List<String> getTabNames() {
        if (tabNames != null && !tabNames.isEmpty()) {
            return tabNames;
        }
        String[] defaultNames = new String[]{"recent", "device", "group", "scene", "room", "timer", "setting"};
        try {
            // The display name is the pref key, so each account keeps its own tab list.
            String key = AccountManager.getInstance().getDisplayName();
            String value = UiUtils.getPrefString("mdconfig", key, null);
            Gson gson = new Gson();
            if (TextUtils.isEmpty(value)) {
                tabNames = CoreData.getInstance().account
                        .getAccount()
                        .getModuleConfig()
                        .orDefault(defaultNames)
                        .names;
                // An empty module list is replaced before saving, so the saved JSON is never an
                // empty list.
                if (tabNames == null || tabNames.isEmpty()) {
                    tabNames = getDefaultTabNames();
                }
                UiUtils.putPrefString("mdconfig", key, gson.toJson(tabNames));
            } else {
                Type type = new TypeToken<List<String>>() {
                }.getType();
                // Malformed JSON throws here and ends in the catch below.
                tabNames = gson.fromJson(value, type);
            }
            // Covers stored text such as "[]" or "null" that parses to an empty list or to null.
            if (tabNames == null || tabNames.isEmpty()) {
                tabNames = getDefaultTabNames();
            }
            return tabNames;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getDefaultTabNames();
    }

    public static int getDefaultMode() {
        return 3;
    }

    public static boolean isSupported(){
        return true;
    }

    public static SharedPreferences getAppPrefs() {
        return CoreData.context.getSharedPreferences(
                "default_app_conf",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Picks the getter by the runtime class of dft, so the default decides which type is read; a
     * null default or an unsupported type returns dft unchanged. If the key holds a different
     * type, the SharedPreferences getter throws ClassCastException. Doubles are read through
     * getFloat, so 0.1 comes back as 0.10000000149011612.
     */
    public static <TYPE> TYPE getPref(String key, TYPE dft) {
        SharedPreferences sp = getAppPrefs();
        if (sp != null) {
            if (dft instanceof String) {
                dft = (TYPE) sp.getString(key, (String) dft);
            } else if (dft instanceof Boolean) {
                dft = (TYPE) (Boolean) sp.getBoolean(key, (Boolean) dft);
            } else if (dft instanceof Long) {
                dft = (TYPE) (Long) sp.getLong(key, (Long) dft);
            } else if (dft instanceof Integer) {
                dft = (TYPE) (Integer) sp.getInt(key, (Integer) dft);
            } else if (dft instanceof Double) {
                dft = (TYPE) Double.valueOf(sp.getFloat(key, ((Double) dft).floatValue()));
            } else if (dft instanceof Float) {
                dft = (TYPE) (Float) sp.getFloat(key, (Float) dft);
            }
        }
        return dft;
    }

    /**
     * Mirrors getPref: a Double is stored as a float, and null or unsupported types return value
     * without writing anything. The write is queued with apply(), and value is returned so calls
     * can be chained.
     */
    public static <TYPE> TYPE putPref(String key, TYPE value) {
        SharedPreferences sp = getAppPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                editor.putFloat(key, ((Double) value).floatValue());
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) (value));
            } else {
                return value;
            }
            editor.apply();
        }
        return value;
    }

    /**
     * Once contextLocked is true, later contexts are ignored.
     */
    public static void setContext(Context context) {
        if (!contextLocked)
            AppConfig.appContext = context;
    }

    /**
     * @return 是否为Debug模式
     */
    public static boolean isDebugMode() {
        return false;
    }

    public static String getPlaceholder() {
        return "";
    }

    public static void setThemeColor(int color) {
        // Widgets read these defaults when created, so only views and dialogs built after this
        // call pick up the new color.
        TintImageView.setDefaultTintColor(color);
        TintedProgressDialog.defaultTint = color;
        themeColor = color;
        appContext
                .getSharedPreferences("acc", Context.MODE_PRIVATE)
                .edit()
                .putInt("themeColor", color)
                .apply();
    }

    public static int getThemeColor() {
        if (themeColor != -1) {
            return themeColor;
        }
        // Because the style is always simple, the default branch runs: the saved "themeColor" is
        // used, or the simplicityDefaultThemeColor resource when none is saved.
        switch (getThemeStyle()) {
            case themeStyleBlue:
                themeColor = appContext.getResources().getColor(R.color.blueDefault);
                break;
            case themeStyleGreen:
                themeColor = appContext.getResources().getColor(R.color.greenDefault);
                break;
            default:
                SharedPreferences sp = appContext.getSharedPreferences("acc", Context.MODE_PRIVATE);
                int simpleColor = appContext.getResources().getColor(R.color.simplicityDefaultThemeColor);
                themeColor = sp.getInt("themeColor", simpleColor);
                break;
        }
        return themeColor;
    }

    public static void saveAccount() {
        appContext
                .getSharedPreferences("acc", Context.MODE_PRIVATE)
                .edit()
                .putString("acc", AccountManager.getInstance().serialize())
                .apply();
    }

    public static String getNormalValue(UniId networkId) {
        String normalValue = "";
        try {
            // A missing network, info or config throws or yields null; both cases return "".
            // getLabel and getAlias below follow the same pattern.
            NetworkConfig config = CoreData.getInstance().networkManager.getStore().getInfo(networkId).getConfig();
            if (config != null && config.getValue("normal") != null) {
                normalValue = config.getValue("normal");
            }
        } catch (Exception ignored) {
        }
        return normalValue;
    }

    public static String getNetworkLabel(UniId networkId) {
        String label = "";
        try {
            NetworkConfig config = CoreData.getInstance().networkManager.getStore().getInfo(networkId).getConfig();
            if (config != null && config.getLabel() != null) {
                label = config.getLabel();
            }
        } catch (Exception ignored) {
        }
        return label;
    }

    public static String getNetworkAlias(UniId networkId) {
        String alias = "";
        try {
            NetworkConfig config = CoreData.getInstance().networkManager.getStore().getInfo(networkId).getConfig();
            if (config != null && config.getAlias() != null) {
                alias = config.getAlias();
            }
        } catch (Exception ignored) {
        }
        return alias;
    }

    public static String getNetworkName(UniId networkId) {
        String name = "";
        try {
            name = CoreData.getInstance().networkManager.getStore().getInfo(networkId).getName();
            if (name == null) name = "";
        } catch (Exception ignored) {
        }
        return name;
    }

    public static String getNetworkAddress(UniId networkId) {
        String address = "";
        try {
            // A null server makes getAddress throw, which is caught and gives "".
            address = CoreData.getInstance().networkManager.getStore().getInfo(networkId).getServer().getAddress();
            if (address == null) address = "";
        } catch (Exception ignored) {
        }
        return address;
    }

    public static String getNetworkExtra(UniId networkId) {
        String net = "";
        try {
            net = CoreData.getInstance().networkManager.getStore().getInfo(networkId).getServer().getExtra();
            if (net == null) net = "";
        } catch (Exception ignored) {
        }
        return net;
    }

    public static boolean selectNetwork(GlobalNetwork network) {
        // On failure the user sees the switch_later toast and currentNetworkId keeps its old
        // value.
        if (!CoreData.getInstance().networkManager.switchTo(network)) {
            UiUtils.showShortToastRes(R.string.switch_later);
            return false;
        }
        currentNetworkId = network.getId();
        // Persists the new id under the current user name with the argument 3, so
        // findCurrentNetwork can restore it on the next start.
        PrefsStorage.saveValue(UiUtils.getContext(),
                AccountManager.getInstance().userName,
                3,
                currentNetworkId
        );
        return true;
    }

    /**
     * 得到网络Id对应的网络对象
     */
    public static GlobalNetwork findCurrentNetwork() {
        // A saved id for this user replaces the in-memory one; null means nothing was saved.
        UniId lastId = PrefsStorage.loadUniId(UiUtils.getContext(),
                AccountManager.getInstance().userName);
        if (lastId != null) {
            currentNetworkId = lastId;
        }
        GlobalNetwork network = CoreData.getInstance().networkManager.getNetwork(currentNetworkId);
        UniId accountId = new UniId(AccountManager.getInstance().getUserId());
        // Drops a network that belongs to another account, so one user never resumes another
        // user's network.
        if (network != null && !network.isOwnedBy(accountId)) {
            network = null;
        }
        if (network == null) {
            Map<UniId, GlobalNetwork> nets = CoreData.getInstance().networkManager.getNetworksOfAccount(accountId);
            if (nets.size() > 0) {
                // Takes the first entry in the map's iteration order; which network that is
                // depends on the map implementation.
                network = nets.values().iterator().next();
            }
        }
        if (network != null) {
            // Re-selecting also saves the id again. The network is returned even if switchTo
            // refused it.
            selectNetwork(network);
        }
        return network;
    }

    public static int getStatusBarHeight() {
        // A measured height of 0 cannot be cached, so it is looked up again on every call.
        if (statusBarHeight == 0) {
            statusBarHeight = getDimension("status_bar_height", 25);
        }
        return statusBarHeight;
    }

    public static int getNavigationBarHeight() {
        if (navigationBarHeight == 0) {
            navigationBarHeight = getDimension("navigation_bar_height", 48);
        }
        return navigationBarHeight;
    }

    public static int getDimension(String key, int defaultDp) {
        int dimension;
        try {
            // Reads a system dimension by resource name; on any exception the defaultDp value is
            // converted to pixels instead.
            dimension = (int) NetworkUtil.getSystemDimension(UiUtils.getContext(), key);
        } catch (Exception e) {
            e.printStackTrace();
            dimension = UiUtils.dpToPx((float) defaultDp);
        }
        return dimension;
    }
}
