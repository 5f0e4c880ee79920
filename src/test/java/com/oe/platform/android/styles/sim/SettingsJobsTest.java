/*
 * The settings, About, web page, mini program, AMS and installer jobs, driven from MainActivity as
 * the start does: the local user ("Not now") opens the More tab and its rows.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.FreshStartTest;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.white.neutral.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Each test starts from the activity that app (from FreshStartTest) brings up and drives it with
 * app.steps strings, whose commands are separated by semicolons and paired with waits so the UI
 * can settle. Several settings must survive a relaunch, and a tab order changed by one test
 * carries into later ones, so some helpers find tabs by their label instead of their place.
 */
public class SettingsJobsTest extends FreshStartTest {

    /**
     * Reassigned by restart, since a relaunch gives a new activity; resource and shadow checks
     * must read the current one or they would see the old configuration.
     */
    private Activity activity;

    @Before
    public void localUser() {
        // The activity is taken before the tap, while it still shows the login page; the 3000 ms
        // wait lets the main page come up.
        activity = app.activity();
        app.steps("tap:tvNotNow;wait:3000");
    }

    /** The login page on a first start: the local user goes on ("Not now"). */
    private void toMain() {
        // The relaunched page settles first; the tap only happens when the login button is found,
        // so restart also works when the relaunch goes straight to the main page.
        app.settle(4000);
        if (app.find("tvNotNow") != null) app.steps("tap:tvNotNow;wait:3000");
    }

    private void openMore() {
        // Taps the fourth tab position, so it relies on that place still holding More; the
        // tab-order test moves only the first three. rv_fun is scrolled before any of its rows is
        // tapped.
        app.steps("tap:tv4;wait:500;scroll:rv_fun");
    }

    private void openSettings() {
        openMore();
        // Taps the row by its English label, so it only works while the app shows English; the
        // Chinese test spells out its own path.
        app.steps("tap:Settings;wait:800");
    }

    private void restart() {
        // relaunch hands back the new activity, and toMain then gets past the login page if it
        // shows. Persistence tests change a setting, call this and read the setting back.
        activity = app.relaunch();
        toMain();
    }

    /** The tab named so, wherever the tab order put it. */
    private void tab(String name) {
        // Checks each of tv1 to tv4 and taps every one whose label matches; when no label matches,
        // nothing is tapped and the method returns quietly.
        for (int i = 1; i <= 4; i++) if (text("tv" + i).equals(name)) app.perform("tap:tv" + i);
    }

    /** The names of the four tabs, in whatever order an earlier test put them. */
    private java.util.Set<String> tabNames() {
        // A set, so a comparison with Set.of ignores whatever order earlier tab moves left behind.
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 1; i <= 4; i++) names.add(text("tv" + i));
        return names;
    }

    private String text(String id) {
        // Throws NullPointerException when the id is not found and ClassCastException when the
        // view is not a TextView, so a missing row fails the test here.
        return ((TextView) app.find(id)).getText().toString();
    }

    private static <T extends View> T first(View v, Class<T> type) {
        // Depth first: a view is checked before its children, and a match that is not shown is
        // skipped. The search goes on into its children, but isShown is false for them too while
        // an ancestor is hidden. Returns null when no shown view of the type exists.
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void languageChoiceIsKeptOnTheNextStart() {
        openSettings();
        // Opens the language row, picks English, leaves the list with back, confirms with OK and
        // waits 1.5 s for the change to apply.
        app.steps("tap:ll_language;wait:500;tap:English;back;tap:OK;wait:1500");
        restart();
        openSettings();
        assertEquals("English", text("tv_language"));
        // activity is the relaunched one here, so this reads the locale that the new start
        // actually set.
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void chineseShowsChineseTabsAndEnglishBringsEnglishBack() {
        // The finally block runs even when an assertion fails, so a Chinese choice cannot leak
        // into later tests.
        try {
            openSettings();
            app.steps("tap:ll_language;wait:500;tap:中文;back;tap:OK;wait:1500");
            // The four tab labels in Chinese, compared as a set because an earlier test may have
            // reordered the tabs.
            assertEquals(java.util.Set.of("设备", "分组", "场景", "更多"), tabNames());
            // A layout's own text (the home page's add button) follows the language too.
            assertTrue(app.screenText(), app.screenText().contains("[tvAdd] 添加设备"));
            // With Chinese active, the Settings row is labelled 设置, so openSettings cannot be used
            // and the path is spelt out.
            app.steps("tap:tv4;wait:500;scroll:rv_fun;tap:设置;wait:800;tap:ll_language;wait:500;tap:English;back");
            // The confirm button is matched by the platform's OK string as the activity resolves
            // it. The tap then fits the label in whatever language is active at that moment, not
            // the literal OK.
            app.perform("tap:" + activity.getString(android.R.string.ok));
            app.settle(1500);
            assertEquals(java.util.Set.of("Devices", "Groups", "Scene", "More"), tabNames());
            assertTrue(app.screenText(), app.screenText().contains("[tvAdd] Add a device"));
        } finally {
            // The choice lives on in Global for the class's later tests: back to following the system, as a fresh install.
            com.oe.platform.android.constant.Global.setLanguage(0, activity);
        }
    }

    @Test
    public void themeAndTitleColourAreKeptOnTheNextStart() {
        openSettings();
        // Picks Cyan, taps ll_follow so the title bar follows the theme colour, and leaves with
        // back; this page needs no OK.
        app.steps("tap:ll_theme_color;wait:500;tap:Cyan;tap:ll_follow;back");
        restart();
        // Resolved from the relaunched activity's resources; the stored setting must equal this
        // int exactly.
        int cyan = activity.getResources().getColor(R.color.cyan);
        assertEquals(cyan, AppSettings.getThemeColor());
        openSettings();
        app.steps("tap:ll_theme_color;wait:500");
        // The title bar follows the theme colour, and the row is marked.
        assertEquals(cyan, ((android.graphics.drawable.ColorDrawable) app.find("rl_title").getBackground()).getColor());
        assertTrue(app.find("iv_select_follow").isShown());
    }

    @Test
    public void blockHomeIsKeptOnTheNextStart() {
        openSettings();
        app.steps("tap:ll_style;wait:500;tap:Blocks;wait:500");
        assertEquals("Blocks", text("tv_home_style"));
        restart();
        openSettings();
        assertEquals("Blocks", text("tv_home_style"));
    }

    @Test
    public void tabOrderIsKeptOnTheNextStart() {
        openSettings();
        app.steps("tap:ll_module;wait:500");
        // The default order is confirmed before the drag, so the result below depends only on the
        // move.
        assertEquals("Devices", text("tv1"));
        // The first tab dragged to the third place.
        app.steps("drag:rv_modules:0:2");
        restart();
        // Devices at index 0 moved to index 2 shifts Groups and Scene up one place: Groups, Scene,
        // Devices.
        assertEquals("Groups", text("tv1"));
        assertEquals("Scene", text("tv2"));
        assertEquals("Devices", text("tv3"));
    }

    @Test
    public void hiddenHomeBlockStaysHiddenOnTheNextStart() {
        // Music is on the home page before any change, so the null at the end shows that the drag
        // hid it.
        assertNotNull(app.find("Music"));
        openSettings();
        app.steps("tap:ll_common;wait:500");
        // Music (row 4) is dragged below the "hidden" header (row 6).
        app.steps("drag:recycler:4:6");
        restart();
        assertEquals(null, app.find("Music"));
    }

    @Test
    public void homeBlocksHeaderStaysInPlaceWhenDragged() {
        openSettings();
        app.steps("tap:ll_common;wait:500");
        // The "shown" header (row 0) dragged below the third block: the page starts drags, and refuses the headers.
        app.steps("drag:recycler:0:3");
        // The expected text has the Shown modules header straight after the page title and Scene
        // as the first block under it; any move of the header breaks this order.
        assertTrue(app.screenText(), app.screenText().contains("Home blocks\n    Shown modules\n    [tv_name] Scene\n"));
    }

    @Test
    public void homeBackgroundChoiceIsKeptOnTheNextStart() throws Exception {
        openSettings();
        app.steps("tap:ll_home_bg;wait:500");
        RecyclerView grid = (RecyclerView) app.find("rvImgs");
        // An unchanging copy for the lambda, since grid itself is assigned again after the
        // restart.
        RecyclerView shown = grid;
        // Waits until the item at position 5 has its picture, so the grid has loaded before a
        // choice is made.
        app.waitFor("the grid shows the pictures", () -> ((ImageView) shown.findViewHolderForAdapterPosition(5).itemView
                .findViewById(R.id.ivImg)).getDrawable() != null);
        // Taps the ivImg at index 2, the same item whose mark is checked after the restart.
        app.steps("tap:ivImg#2");
        restart();
        app.waitFor("the home page shows the picked background", () -> ((ImageView) app.find("ivBackground")).getDrawable() != null);
        openSettings();
        app.steps("tap:ll_home_bg;wait:500");
        // Found again, because the restart built a new page.
        grid = (RecyclerView) app.find("rvImgs");
        assertTrue(grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivMark).isShown());
        // Position 0 serves as an item that must stay unmarked, so the mark must sit on the chosen
        // item only.
        assertFalse(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivMark).isShown());
    }

    /** Each category of the add-device guide opens its own tips page, in the app's assets. */
    @Test
    public void addGuideOpensEachCategorysTipsPage() throws Exception {
        app.steps("tap:tv0;tap:tvAdd");
        View dialog = app.topDialog().getWindow().getDecorView();
        // The categories are the first shown RecyclerView inside the dialog's window.
        RecyclerView categories = first(dialog, RecyclerView.class);
        for (int i = 0; i < categories.getAdapter().getItemCount(); i++) {
            // Scrolled into place first: findViewHolderForAdapterPosition returns null for an item
            // that is not laid out, and the click would then throw.
            categories.scrollToPosition(i);
            app.settle(200);
            categories.findViewHolderForAdapterPosition(i).itemView.performClick();
            app.settle(300);
            String url = app.loadedUrl();
            assertTrue(url, url.startsWith("file:///android_asset/tips/") && url.endsWith(".html?lang=en"));
            String page;
            try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length(), url.indexOf('?')))) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String category = text("tvTitle");
            // Each page must head itself with the title shown for its category, which ties every
            // category to its own file.
            assertTrue(url + " names " + category, page.contains("<h2>" + category + "</h2>"));
            app.steps("tap:ivBack");
        }
    }

    @Test
    public void updateCheckReportsTheNewerVersionTheServerPublishes() throws Exception {
        // The server first publishes the app's own release, so the check must report that the app
        // is already the latest.
        app.perform("put:/app/update.json={\"versionCode\":10701,\"versionName\":\"1.7.1\",\"newFeature\":\"\",\"fileSize\":\"\",\"apkUrl\":\"\"}");
        openSettings();
        app.steps("tap:ll_about;wait:500;tap:ll_update;wait:1500");
        assertEquals(activity.getString(R.string.already_latest), ShadowToast.getTextOfLatestToast());
        app.perform("put:/app/update.json={\"versionCode\":10702,\"versionName\":\"1.7.2\",\"newFeature\":\"Faster scenes\","
                + "\"fileSize\":\"12 MB\",\"apkUrl\":\"\"}");
        app.steps("tap:ll_update;wait:1500");
        // Captured before the server is reset, so the assertion below uses what the dialog showed.
        String shown = app.screenText();
        // Back to the app's own release, so later starts in this sandbox find no update.
        app.perform("put:/app/update.json={\"versionCode\":10701,\"versionName\":\"1.7.1\",\"newFeature\":\"\",\"fileSize\":\"\",\"apkUrl\":\"\"}");
        // The assertion comes after the reset, so even a failure leaves the server publishing the
        // app's own release.
        assertTrue(shown, shown.contains("Version: 1.7.2"));
    }

    @Test
    public void aboutOpensTheTermsAndTheStoreRating() {
        openSettings();
        app.steps("tap:ll_about;wait:500;tap:ll_rate");
        // Robolectric's shadow returns the intent that the rating row started, without launching
        // anything.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
        app.steps("tap:ll_terms;wait:500");
        assertEquals("https://www.company.example/user-policy/", app.loadedUrl());
    }

    @Test
    public void helpOpensTheGuideInTheWebView() {
        openSettings();
        app.steps("tap:ll_help;wait:500");
        assertEquals("https://help.example/guide", app.loadedUrl());
        app.steps("back");
        // Back from the web view returns to the settings page.
        assertTrue(app.shows(SettingFragment.class));
    }

    @Test
    public void miniProgramGoesThroughWeChatAndSaysWhenItCannot() {
        openMore();
        app.steps("tap:Mini program");
        // Only the failure path is checked: the tap ends in the jump_to_mini_program_failed toast.
        assertEquals(activity.getString(R.string.jump_to_mini_program_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amsPortalIsCopiedAndVisited() {
        openMore();
        app.steps("tap:AMS portal;wait:500;tap:tvCopy");
        android.content.ClipboardManager clip = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the URL that the page shows.
        assertEquals(text("tvUrl"), clip.getPrimaryClip().getItemAt(0).getText().toString());
        app.steps("tap:tvVisit");
        Intent visit = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://portal.example/ams/#/login", visit.getDataString());
    }

    @Test
    public void resetIsConfirmedOnlyByTheTypedPhrase() {
        openMore();
        app.steps("tap:Configure;wait:500;tap:Reset the network;wait:500;tap:tvReset;wait:300");
        // The reset dialog opens with tv_reopen disabled before anything is typed.
        assertFalse(app.find("tv_reopen").isEnabled());
        app.steps("type:et_confirm=Dele");
        // A prefix of the phrase keeps the reset disabled.
        assertFalse(app.find("tv_reopen").isEnabled());
        app.steps("type:et_confirm= delete ");
        // The phrase with spaces around it enables the reset, so surrounding whitespace is
        // accepted.
        assertTrue(app.find("tv_reopen").isEnabled());
    }

    @Test
    public void clearingTheTypedPhraseDisablesTheReset() {
        openMore();
        app.steps("tap:Configure;wait:500;tap:Reset the network;wait:500;tap:tvReset;wait:300;type:et_confirm=delete;type:et_confirm=");
        assertFalse(app.find("tv_reopen").isEnabled());
    }

    @Test
    public void resetClearsTheNetwork() throws Exception {
        // Found by label, as earlier tests may have moved the Scene tab.
        tab("Scene");
        // Creates a scene named Evening so the reset has something to clear.
        app.steps("tap:Create a scene;type:msg_edit=Evening;tap:msg_confirm;wait:1000;back");
        assertTrue(app.screenText(), app.screenText().contains("Evening"));
        openMore();
        app.steps("tap:Configure;wait:500;tap:Reset the network;wait:500;tap:tvReset;wait:300;type:et_confirm=delete;tap:tv_reopen");
        // The reset goes on after two seconds of real time on the app's worker.
        for (int i = 0; i < 100 && app.screenText().contains("Resetting"); i++) {
            // settle advances the main looper, while the sleep lets real time pass for the worker;
            // this runs for at most 100 rounds, about 30 s, before the toast is checked.
            app.settle(200);
            Thread.sleep(100);
        }
        assertEquals(activity.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
        app.steps("back");
        tab("Scene");
        // Back on the Scene tab, the list must no longer hold Evening.
        assertFalse(app.screenText(), app.screenText().contains("Evening"));
    }
}
