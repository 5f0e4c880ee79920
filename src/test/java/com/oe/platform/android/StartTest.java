/*
 * The start on a fresh install: the real App and MainActivity under Robolectric with the stand-ins
 * started show the splash page and then the login page.
 */
package com.oe.platform.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.monitor.SplashFragment;
import com.oe.platform.android.styles.sim.SimLoginFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.mesh.MeshRadio;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// Native graphics as in the start runner; it also gives the start its own sandbox, so no account
// another test class logged in (singletons live per sandbox) makes this a second start.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    @Test
    public void firstStartShowsTheSplashThenTheLoginPage() throws Exception {
        MeshRadio.install(2);
        MeshRadio.bindService(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // The pages as they come on the screen: the splash's own end runs in real time, so on a slow machine it can
        // come and go within the launch itself.
        List<Class<?>> resumed = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                resumed.add(f.getClass());
            }
        }, true);
        controller.setup();
        boolean sawLogin = false;
        for (int i = 0; i < 600 && !sawLogin; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sawLogin = shows(activity.getSupportFragmentManager(), SimLoginFragment.class);
        }
        assertTrue("splash page shown", resumed.contains(SplashFragment.class));
        assertTrue("login page shown after the splash", sawLogin
                && resumed.indexOf(SplashFragment.class) < resumed.indexOf(SimLoginFragment.class));
        controller.pause().stop().destroy();
    }

    private static boolean shows(FragmentManager fm, Class<? extends Fragment> page) {
        for (Fragment f : fm.getFragments()) {
            if (page.isInstance(f) && f.isAdded() && f.getView() != null && f.getView().isShown()) return true;
            if (f.isAdded() && shows(f.getChildFragmentManager(), page)) return true;
        }
        return false;
    }
}
