/*
 * Self-checks on the running app. One method ends the process when the app was built debuggable.
 * Another compares an MD5 of a package's first signing certificate against an expected lowercase
 * hex string. The digest path runs from a PackageManager lookup through MD5 to hex encoding, and a
 * missing package or missing MD5 provider produces an empty string instead of an exception.
 */
package com.belribex.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class SignatureUtil {
    /**
     * Kills the process when the application is built debuggable.
     */
    public static void exitIfDebuggable(Context context) {
        // Tests the debuggable bit in the ApplicationInfo flags bitmask; a nonzero result means it
        // is set.
        if (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) != 0) {
            // exit when debuggable
            Process.killProcess(Process.myPid());
        }
    }

    //  check signature
    public static boolean isSignatureMatch(Context context, String packageName, String knownMd5Sign) {
        // The computed digest is the receiver of equals, so a null expected value simply returns
        // false.
        return getSignatureMd5(context, packageName).equals(knownMd5Sign);
    }

    @SuppressLint("PackageManagerGetSignatures")
    private static String getSignatureMd5(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            // Only the first signature is hashed; any further certificates are ignored.
            byte[] sign = signs[0].toByteArray();
            return md5Hex(sign);
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    private static String md5Hex(byte[] content) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(content);
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        // Each byte becomes two hex characters, with a leading zero below 0x10. For example, 0x0A
        // gives "0a", so a 16-byte MD5 yields 32 characters.
        StringBuilder ret = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() < 2) {
                ret.append(0);
            }
            ret.append(s);
        }
        return ret.toString().toLowerCase(Locale.getDefault());
    }
}
