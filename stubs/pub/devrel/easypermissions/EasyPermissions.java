// Stand-in for EasyPermissions (support-library flavour): a small working replacement that checks permissions,
// asks through ActivityCompat (after a rationale dialog when the system says one is due) and sorts the answers.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions {
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * This always asks, even when every permission is already held. The library then skips the
     * request and reports all of them as granted.
     */
    public static void requestPermissions(final PermissionRequest request) {
        final Activity activity = request.activity;
        boolean rationale = false;
        for (String perm : request.perms) {
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (!rationale) {
            ActivityCompat.requestPermissions(activity, request.perms, request.requestCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(request.rationale)
                .setCancelable(false)
                .setPositiveButton(request.positiveButtonText, (dialog, which) ->
                        ActivityCompat.requestPermissions(activity, request.perms, request.requestCode))
                .setNegativeButton(request.negativeButtonText, (dialog, which) -> {
                    if (activity instanceof PermissionCallbacks) {
                        ((PermissionCallbacks) activity).onPermissionsDenied(request.requestCode,
                                Arrays.asList(request.perms));
                    }
                })
                .show();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }
}
