/*
 * Headless fragment that PermissionRequester adds to an activity or fragment to ask the system for
 * runtime permissions. It keeps one pending subject per permission being asked for, and when the
 * system answers it emits that permission's Permission on its subject and completes it.
 */
package app.permission;

import android.content.pm.PackageManager;

import android.util.Log;

import androidx.fragment.app.Fragment;

import io.reactivex.subjects.PublishSubject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionFragment extends Fragment {
    private static final int REQUEST_CODE = 42;

    private final Map<String, PublishSubject<Permission>> pendingRequests = new HashMap<>();
    /** The permissions of the last request, in the order asked. */
    private List<String> asked = Arrays.asList();

    void requestPermissions(String[] permissions) {
        asked = Arrays.asList(permissions);
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // PermissionRequester reads the subjects one after another in the order it asked, and a subject keeps no answer
        // given before it is read: answer in that order, whichever order the result lists them in
        Integer[] order = new Integer[permissions.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Integer.compare(asked.indexOf(permissions[a]), asked.indexOf(permissions[b])));
        for (int i : order) {
            PublishSubject<Permission> subject = pendingRequests.remove(permissions[i]);
            if (subject == null) {
                log("No pending request for " + permissions[i]);
                continue;
            }
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale(permissions[i])));
            subject.onComplete();
        }
    }

    boolean isGranted(String permission) {
        return requireActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    boolean isRevoked(String permission) {
        return requireActivity().getPackageManager().isPermissionRevokedByPolicy(permission, requireActivity().getPackageName());
    }

    /** Whether a request for this permission is already waiting for the system's answer. */
    boolean hasPendingRequest(String permission) {
        return pendingRequests.containsKey(permission);
    }

    PublishSubject<Permission> getPendingRequest(String permission) {
        return pendingRequests.get(permission);
    }

    void putPendingRequest(String permission, PublishSubject<Permission> subject) {
        pendingRequests.put(permission, subject);
    }

    void log(String message) {
        Log.d("PermissionRequester", message);
    }
}
