/*
 * Finds the permissions the calling app requests in its manifest and turns each name into a
 * PermissionInfo through the PackageManager. The class holds no state and cannot be instantiated.
 */
package jp.co.belvirio.android.util.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for Package.
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    /**
     * Returns null if context is null, if the package name or PackageManager is missing, if the
     * package lookup fails, or if no permissions are requested. Otherwise it returns a list that
     * may be empty.
     */
    public static List<PermissionInfo> getPermissionInfos(Context context) {
        List<PermissionInfo> permissionInfos = null;

        if (context != null) {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();

            if (StringUtils.isEmpty(packageName) == false && packageManager != null) {
                PackageInfo packageInfo;
                try {
                    // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
                    packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    if (packageInfo == null) {
                        return permissionInfos;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("belvirio", e.getMessage() != null ? e.getMessage() : "NameNotFoundException [packageName=" + packageName + "]");
                    return permissionInfos;
                }

                String[] requestedPermissions = packageInfo.requestedPermissions;
                if (requestedPermissions != null) {
                    int length = requestedPermissions.length;
                    // Capacity is the requested count, but the list can end up shorter.
                    permissionInfos = new ArrayList<PermissionInfo>(length);
                    for (int i = 0; i < length; i++) {
                        String permission = requestedPermissions[i];
                        try {
                            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                            permissionInfos.add(permissionInfo);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e("belvirio", e.getMessage() != null ? e.getMessage() : "NameNotFoundException [requestedPermission=" + permission + "]");
                        }
                    }
                }
            }
        }

        return permissionInfos;
    }
}
