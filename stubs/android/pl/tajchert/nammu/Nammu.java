// Stand-in for the Nammu permission library (pl.tajchert.nammu), written from this app's callers:
// askForPermission requests the permissions from the fragment and remembers the callback; the fragment
// forwards its onRequestPermissionsResult here, which answers the callback.
package pl.tajchert.nammu;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public final class Nammu {

    public static final Nammu INSTANCE = new Nammu();

    private static final int FIRST_REQUEST_CODE = 0x4401;
    private static final int LAST_REQUEST_CODE = 0x44ff;

    private final Map<Integer, PermissionCallback> pending = new HashMap<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    private Nammu() {
    }

    /** Answers at once when every permission is already granted; otherwise asks the user through the fragment. */
    public void askForPermission(Fragment fragment, String[] permissions, PermissionCallback callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            callback.permissionGranted();
            return;
        }
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode == LAST_REQUEST_CODE ? FIRST_REQUEST_CODE : nextRequestCode + 1;
        pending.put(requestCode, callback);
        fragment.requestPermissions(permissions, requestCode);
    }

    /** Called with the result a fragment or activity received; results of other requests are left alone. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
