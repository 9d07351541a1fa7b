/*
 * Checks and requests Android runtime permissions. isPermissionAllowed reports whether one
 * permission is currently granted. askPermission shows the system request only on API 23
 * (Marshmallow) or later, and only when the permission is still missing. The user's answer arrives
 * later in the calling activity's onRequestPermissionsResult under the request code passed in.
 */
package com.telvalio.app.Permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class GetPermission {
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private Context act;

    public void init(Context act) {
        this.act = act;
    }

    public static boolean isPermissionAllowed(Activity activity, String permission) {
        return  ContextCompat.checkSelfPermission(activity,permission) == PackageManager.PERMISSION_GRANTED;

    }
    public static void askPermission(Activity activity, String permission,int reqCode) {
        // The SDK check must come first: Activity.checkSelfPermission exists only from API 23, and
        // the short-circuit keeps it from running on older devices, where install-time grants
        // already apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{permission},reqCode);
        }
    }
    private static void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {

    }
}
