/*
 * Drives PermissionRequester on a Robolectric FragmentActivity. requestEach emits one Permission
 * per name and, when the permission is already held, answers at once without any system request;
 * request folds every result into a single Boolean, emitted only after the requester's fragment
 * receives onRequestPermissionsResult.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runtime permissions as the screens ask for them: answered at once when granted, else when the system replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // App joins the build with the platform part
public class PermissionRequesterTest {

    @Test
    public void grantedPermissionIsAnsweredOnceWithoutAsking() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Granting through the application's shadow makes the permission check pass before any
        // request is made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<Permission> answers = new ArrayList<>();

        new PermissionRequester(activity).requestEach(Manifest.permission.CAMERA).subscribe(answers::add);

        assertEquals(1, answers.size());
        assertTrue(answers.get(0).granted);
        // No request reached the activity, so the answer came from the check alone.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void oneDenialMakesTheWholeRequestFalse() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();

        new PermissionRequester(activity).request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .subscribe(answers::add);
        // Neither permission is held, so nothing is emitted until the system replies.
        assertTrue(answers.isEmpty());
        // The requester adds its PermissionFragment under the tag "b"; the test looks it up there
        // to deliver the system's reply by hand, so the tag and this lookup must agree.
        PermissionFragment fragment = (PermissionFragment) activity.getSupportFragmentManager().findFragmentByTag("b");
        // One grant and one denial delivered together must produce a single answer, not one per
        // permission.
        fragment.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(Collections.singletonList(false), answers);
    }
}
