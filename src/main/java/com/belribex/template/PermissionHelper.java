/*
 * Checks, requests and dispatches runtime permissions. requestPermissions uses REQUEST_CODE for
 * every request. The screen then passes Android's result arrays and itself to
 * onRequestPermissionsResult, which builds the denied list with deniedOf. That method calls the
 * receiver's PermissionCallback if it implements one, and on a full grant runs its
 * OnPermissionGranted methods by reflection. After a denial, somePermissionPermanentlyDenied lets
 * a screen choose between asking again and sending the user to the settings page.
 */
package com.belribex.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: check, ask (request code REQUEST_CODE, after a rationale dialog when Android
 * says one is due) and hand the result to the asking screen.
 */
public class PermissionHelper {

    /**
     * Every request made here uses this code, so an OnPermissionGranted method must declare 100 to
     * run after them.
     */
    public static final int REQUEST_CODE = 100;

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied(List<String> deniedPermissions);
    }

    public interface PermissionCallbacks extends PermissionCallback {
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission not granted; with no permissions it returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(final Activity activity, String rationale, final String... permissions) {
        boolean showRationale = false;
        for (String permission : permissions) {
            // One permission needing a rationale is enough to show the dialog for the whole set.
            // Cancel dismisses the dialog without requesting, so no result arrives.
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (!showRationale) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Hands a result on: to the receiver's PermissionCallback, and on a full grant to its methods
     * marked with OnPermissionGranted for this request code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object receiver) {
        List<String> denied = deniedOf(permissions, grantResults);
        // The callback gets the result whatever the request code; only the annotated methods are
        // filtered by it.
        if (receiver instanceof PermissionCallback) {
            if (denied.isEmpty()) {
                ((PermissionCallback) receiver).onPermissionGranted();
            } else {
                ((PermissionCallback) receiver).onPermissionDenied(denied);
            }
        }
        // Annotated methods need at least one permission in the result, because an empty array
        // also yields an empty denied list.
        if (denied.isEmpty() && permissions.length > 0) {
            runGrantedMethods(requestCode, receiver);
        }
    }

    public static void handleResult(int requestCode, String[] permissions, int[] grantResults, Object receiver) {
        onRequestPermissionsResult(requestCode, permissions, grantResults, receiver);
    }

    /** True when a denied permission will not be asked again (the user chose "don't ask again"). */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPermanentlyDenied(Activity activity, List<String> deniedPermissions) {
        return somePermissionPermanentlyDenied(activity, deniedPermissions);
    }

    static List<String> deniedOf(String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result counts as denied: permissions [A, B] with
            // grantResults [GRANTED] gives [B].
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        return denied;
    }

    private static void runGrantedMethods(int requestCode, Object receiver) {
        // Walks the receiver's class and its superclasses up to, but not including, Object, so
        // annotated methods declared in a base screen also run. getDeclaredMethods includes
        // private methods, hence the setAccessible call.
        for (Class<?> c = receiver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                OnPermissionGranted mark = method.getAnnotation(OnPermissionGranted.class);
                if (mark == null || mark.requestCode() != requestCode) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    // Invoked with no arguments. A marked method with parameters fails with a
                    // logged exception, as does any exception the method throws, and the loop goes
                    // on to the next method.
                    method.invoke(receiver);
                } catch (Exception e) {
                    Log.w("PermissionHelper", "cannot run " + method.getName(), e);
                }
            }
        }
    }
}
