/*
 * A variant of PermissionHelper.onRequestPermissionsResult whose callback has storage-named
 * methods. It ignores requestCode and runs no OnPermissionGranted methods.
 */
package com.belribex.template;

import java.util.List;

/**
 * PermissionHelper for screens whose callback is named after the storage permission they ask.
 */
public class PermissionUtils extends PermissionHelper {

    /**
     * Hides PermissionHelper.PermissionCallback inside this class; the overload chosen depends on
     * the argument's static type.
     */
    public interface PermissionCallback {
        void onGrantedSdcardPermission();

        void onDeniedSdcardPermission(List<String> deniedPermissions);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionCallback callback) {
        List<String> denied = deniedOf(permissions, grantResults);
        if (denied.isEmpty()) {
            callback.onGrantedSdcardPermission();
        } else {
            callback.onDeniedSdcardPermission(denied);
        }
    }
}
