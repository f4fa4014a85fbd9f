/*
 * Base activity that adds a reusable loading dialog and forwards to BaseActivity's transition and
 * fragment helpers. showLoading creates the dialog once. Cancelling it runs the retry callback.
 * Dismissing it clears the loading flag and calls onLoadingDismissed. hideLoading and onDestroy
 * dismiss the dialog. The hooks do nothing here, so a subclass overrides only the ones it needs.
 */
package com.belribex.template;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

/**
 * Base of the app's screens: a loading dialog, the fragment show/hide helpers and no-op hooks
 * that the screens override.
 */
public abstract class LoadingHost extends BaseActivity {
    /**
     * Set true by showLoading and set false only in the dismiss listener, so it stays true until
     * the dialog has actually been dismissed.
     */
    public boolean loading;
    private LoadingDialog loadingDialog;
    private Callback retryCallback;

    public interface Callback {
        void onRetry();
    }

    public static void applyTransition(Activity activity, boolean enter) {
        overrideLeftRightAnim(activity, enter);
    }

    public static void overrideTransition(Activity activity, boolean enter) {
        applyTransition(activity, enter);
    }

    /**
     * Runs the same left/right transition as applyTransition and does not touch the loading dialog
     * or the loading flag.
     */
    public static void setLoading(Activity activity, boolean enter) {
        applyTransition(activity, enter);
    }

    public static boolean isFragmentVisible(Fragment fragment) {
        return isFragmentShowing(fragment);
    }

    public final void toggleFragment(Fragment fragment, int enterAnim, int exitAnim, boolean show) {
        switchFragment(fragment, enterAnim, exitAnim, show);
    }

    public final void setFragmentVisible(Fragment fragment, int enterAnim, int exitAnim, boolean show) {
        switchFragment(fragment, enterAnim, exitAnim, show);
    }

    protected void initView() {
    }

    protected void initViews() {
    }

    protected void bindViews() {
    }

    protected void initData() {
    }

    protected void loadData() {
    }

    protected void onLoadingDismissed() {
    }

    protected void onSaveFinished() {
    }

    public void setRetryCallback(Callback callback) {
        retryCallback = callback;
    }

    /** Shows the loading dialog; cancelling it runs the retry callback. */
    public void showLoading(boolean cancelable, boolean cancelOnTouchOutside) {
        // Nothing is shown for a screen that is already finishing.
        if (isFinishing()) {
            return;
        }
        // The listeners are attached only when the dialog is created; later calls reuse the dialog
        // and update just its cancel settings.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // An Android dialog dismisses itself after a cancel, so a cancel runs this
                    // retry first and then the dismiss listener.
                    if (retryCallback != null) {
                        retryCallback.onRetry();
                    }
                }
            });
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loading = false;
                    onLoadingDismissed();
                }
            });
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        loading = true;
        // Calling showLoading while the dialog is already visible only refreshes the cancel
        // settings and the flag.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void dismissLoading() {
        hideLoading();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity is torn down so it does not outlive its window.
        hideLoading();
        super.onDestroy();
    }
}
