/*
 * The main frame from the start as the local user ("Not now"): the five tabs, the pad home on a
 * tablet, and the title bar's add menu (a popup window) creating a room, a group and a scene in the
 * current network; the scene, held on the Scene tab, opens its more menu.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.oe.platform.android.FreshStartTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class MainFrameJobsTest extends FreshStartTest {

    /** A fresh install (the account an earlier test of this sandbox left is logged out), on as the local user. */
    @Before
    public void localUser() {
        app.steps("tap:tvNotNow;wait:4000");
    }

    @Test
    public void notNowGoesOnAsTheLocalUserToTheFiveTabs() {
        assertTrue(app.screenText(), app.shows(SimMainFragment.class));
        for (String tab : new String[]{"tv0", "tv1", "tv2", "tv3", "tv4"}) {
            // The tab's label has a line's room under its icon.
            TextView label = (TextView) app.find(tab);
            assertTrue(tab, label.getHeight() - label.getPaddingTop() - label.getPaddingBottom() >= label.getLineHeight());
            app.steps("tap:" + tab);
        }
        assertTrue(app.screenText(), app.shows(MoreFragment.class));
    }

    @Test
    public void addMenuCreatesARoomAGroupAndAScene() {
        app.steps("tap:ivAdd;tap:Add room;type:msg_edit=Kitchen;tap:msg_confirm;wait:1500");
        assertTrue(app.screenText(), app.screenText().contains("Kitchen"));

        app.steps("tap:ivAdd;tap:Add group;type:msg_edit=Lamps;tap:msg_confirm;wait:1500");
        assertTrue(app.screenText(), app.shows(SimEditGroup.class));
        app.steps("back;wait:500");

        app.steps("tap:ivAdd;tap:Add scene;type:msg_edit=Evening;tap:msg_confirm;wait:1500");
        assertTrue(app.screenText(), app.shows(SceneEditFragment.class));
        app.steps("back;tap:tv3;hold:Evening");
        assertTrue(app.screenText(), app.screenText().contains("[more_name] Evening") && app.find("more_rename") != null);
    }

    /** A tablet takes the pad layout, whose padFlag makes the home tab the pad home page. */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land-xhdpi")
    public void padLayoutShowsThePadHome() {
        assertTrue(app.screenText(), app.shows(PadSimHomeFragment.class));
    }
}
