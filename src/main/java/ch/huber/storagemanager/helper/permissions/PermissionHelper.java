/*
 * Checks and requests runtime permissions, and shares a content URI with other apps. The check
 * methods test each permission against the granted state. The request methods all pass into one
 * ActivityCompat call. The grant method gives read and write access on a URI to every app that can
 * handle a given intent.
 */
package ch.huber.storagemanager.helper.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

public class PermissionHelper {

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only if every listed permission is granted, stopping at the first missing one.
     * An empty list returns true.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses request code 0, so results reach onRequestPermissionsResult with that code.
     */
    public static void requestPermission(Activity activity, String permission) {
        requestPermission(activity, permission, 0);
    }

    public static void requestPermission(Activity activity, String permission, int permissionCode) {
        String[] permissions = {permission};
        requestPermission(activity, permissions, permissionCode);
    }

    public static void requestPermission(Activity activity, String[] permissions, int permissionCode) {
        ActivityCompat.requestPermissions(activity, permissions, permissionCode);
    }

    public static void grantPermissionToOtherApps(Context context, Intent intent, Uri uri) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones an implicit start of this intent could pick. If none match, nothing is granted.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
