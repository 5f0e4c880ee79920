/*
 * Group jobs from the start (issue 13): the two stand-in mesh lights are added by the Bluetooth
 * scan, a group is made of both from the group page, and switching the group reaches both lights.
 */
package com.oe.platform.android.styles.sim;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupJobsTest {

    private final StartRunner app = new StartRunner();

    private static Fragment page(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return f;
            Fragment c = f.isAdded() ? page(f.getChildFragmentManager(), type) : null;
            if (c != null) return c;
        }
        return null;
    }

    /** The view with the given id name in the list row that shows the given text. */
    private View inRow(String text, String id) {
        int viewId = app.activity().getResources().getIdentifier(id, "id", app.activity().getPackageName());
        for (View row = app.find(text); row != null; row = (View) row.getParent()) {
            View v = row.findViewById(viewId);
            if (v != null) return v;
        }
        throw new AssertionError("no " + id + " beside " + text);
    }

    @Test
    public void createAGroupOfTwoLightsAndSwitchIt() throws Exception {
        app.launch();
        app.addFoundDevices(2);

        // The group page lists the default group "All": a new group comes from its title bar's add.
        app.steps("back;tap:tv2;wait:1000");
        page(((FragmentActivity) app.activity()).getSupportFragmentManager(), GroupListFragment.class)
                .requireView().findViewById(ViewIds.ivAdd).performClick();
        app.steps("wait:500;type:msg_edit=Porch;tap:msg_confirm;wait:1000");
        assertTrue(app.screenText(), app.shows(SimEditGroup.class));
        app.steps("tap:rlCandidate;wait:1000");
        for (int added = 1; added <= 2; added++) {
            inRow("Rgbcw " + added, "iv_add").performClick();
            int count = added;
            app.waitFor("light " + count + " joins", () -> app.screenText().contains("[tvMemberCount] (" + count + ")"));
        }

        app.steps("back;wait:1000");
        inRow("Porch", "tvOn").performClick();
        app.waitFor("the group switches both lights on", () -> app.mesh.lights.stream().allMatch(l -> l.state.on));
        inRow("Porch", "tvOff").performClick();
        app.waitFor("the group switches both lights off", () -> app.mesh.lights.stream().noneMatch(l -> l.state.on));
    }
}
