/*
 * Tracks whether two network types are connected and tells registered listeners when that changes.
 * init creates the listener lists, caches the ConnectivityManager, takes a first reading and
 * registers a receiver for connectivity-change broadcasts. Each broadcast re-runs checkNetwork,
 * which compares fresh readings with the stored flags and notifies listeners only when they
 * differ. All state is static, so init must run before any other method, because the lists and the
 * manager are null until then. Listeners are held strongly in listeners and by weak reference in
 * weakListeners, and every notification walks both lists.
 */
package com.belribex.template;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppInitializer {
    private static final String TAG = "awy";
    /**
     * Stays false until the first checkNetwork call, which forces that first reading to be stored
     * and sent to listeners even when both flags match their false defaults.
     */
    private static boolean initialized;
    private static boolean wifiConnected;
    private static boolean mobileConnected;
    private static ConnectivityManager connectivityManager;
    /**
     * Entries whose referent has been collected are skipped with an error log during notification,
     * and removeFromList prunes them as it passes.
     */
    private static List<WeakReference<AppInitializer.NetworkListener>> weakListeners;
    private static List<AppInitializer.NetworkListener> listeners;

    private AppInitializer() {
    }

    public static void init(Application application) {
        weakListeners = new ArrayList();
        listeners = new ArrayList();
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Taken before the receiver is registered, so the flags already hold a reading when init
        // returns.
        checkNetwork();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        application.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // This registerReceiver overload delivers broadcasts on the main thread, so
                    // listeners are called there.
                    AppInitializer.checkNetwork();
                }

            }
        }, intentFilter);
    }

    public static boolean isConnected() {
        return wifiConnected || mobileConnected;
    }

    public static boolean isWifiConnected() {
        return wifiConnected;
    }

    public static boolean isMobileConnected() {
        return mobileConnected;
    }

    public static void addListener(AppInitializer.NetworkListener listener) {
        addToListeners(listener);
    }

    /**
     * Adds by identity with no duplicates: the do-while appends and returns only when the iterator
     * runs out, and meeting the same instance ends the loop with nothing added. For example,
     * adding L to [A, L] stops at the second element, while adding L to [A] appends it. A null
     * listener is ignored.
     */
    private static void addToListeners(AppInitializer.NetworkListener listener) {
        if (listener != null) {
            Iterator iterator = listeners.iterator();

            AppInitializer.NetworkListener l;
            do {
                if (!iterator.hasNext()) {
                    listeners.add(listener);
                    return;
                }

                l = (AppInitializer.NetworkListener) iterator.next();
            } while (l != listener);

        }
    }

    /**
     * Drops the listener from both lists; null is ignored.
     */
    public static void removeListener(AppInitializer.NetworkListener listener) {
        if (listener != null) {
            removeFromList(weakListeners, listener);
            listeners.remove(listener);
        }
    }

    /**
     * Walks the weak list, removing each entry whose referent is already gone, and stops after
     * removing the first entry that points to t by identity.
     */
    private static <T> void removeFromList(List<WeakReference<T>> list, T t) {
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            WeakReference reference = (WeakReference) iterator.next();
            if (reference.get() == null) {
                iterator.remove();
            }

            if (reference.get() == t && t != null) {
                iterator.remove();
                return;
            }
        }

    }

    /**
     * Reads both network types again. On the first call, or when either flag changed, it stores
     * the new values and calls each live listener with them, weak ones first, then strong ones. It
     * needs connectivityManager, so it must not run before init.
     */
    @SuppressLint({"MissingPermission"})
    private static void checkNetwork() {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(1);
        boolean wifiNowConnected = isNetworkConnected(wifiInfo);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(0);
        boolean mobileNowConnected = isNetworkConnected(mobileInfo);
        // Example: stored wifi=true, mobile=false and a reading of wifi=false, mobile=false differ
        // on wifi, so listeners get (false, false). A second identical broadcast then changes
        // nothing and notifies no one.
        if (!initialized || wifiConnected != wifiNowConnected || mobileConnected != mobileNowConnected) {
            initialized = true;
            wifiConnected = wifiNowConnected;
            mobileConnected = mobileNowConnected;
            new StringBuilder("wifi: ").append(wifiConnected).append(", mobile: ").append(mobileConnected);
            Iterator iterator = weakListeners.iterator();

            while (iterator.hasNext()) {
                WeakReference weakListener = (WeakReference) iterator.next();
                AppInitializer.NetworkListener listener = (AppInitializer.NetworkListener) weakListener.get();
                if (listener != null) {
                    listener.onNetworkChanged(wifiConnected, mobileConnected);
                } else {
                    Log.e("awy", "Callback has been GC.");
                }
            }

            iterator = listeners.iterator();

            while (iterator.hasNext()) {
                AppInitializer.NetworkListener listener = (AppInitializer.NetworkListener) iterator.next();
                if (listener != null) {
                    listener.onNetworkChanged(wifiConnected, mobileConnected);
                }
            }
        }

    }

    /**
     * A null or unavailable info counts as disconnected; otherwise either isConnected or a
     * CONNECTED detailed state is enough.
     */
    private static boolean isNetworkConnected(NetworkInfo mNetworkInfo) {
        if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
            return mNetworkInfo.isConnected() || mNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
        } else {
            return false;
        }
    }

    public interface NetworkListener {
        void onNetworkChanged(boolean wifiConnected, boolean mobileConnected);
    }
}
