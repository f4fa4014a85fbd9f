/*
 * Routes DialogFragment's framework callbacks to simpler abstract hooks. onCreate caches the
 * arguments and theme, and onCreateDialog(Bundle) stores the subclass's dialog so isShowing can
 * check it. The three-argument onCreateView forwards to the two-argument form. These framework
 * overrides are final, so subclasses supply only the hooks.
 */
package com.belribex.template;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * DialogFragment whose subclasses build the dialog in onCreateDialog() and the content in a
 * two-argument onCreateView; arguments, dialog and theme are kept in fields.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    protected Bundle arguments;
    protected Dialog dialog;
    protected int theme;

    public abstract Dialog onCreateDialog();

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        theme = getTheme();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeping the dialog lets isShowing answer from the field. Until this runs the field is
        // null, and isShowing returns false.
        dialog = onCreateDialog();
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismissDialog(boolean allowStateLoss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }
}
