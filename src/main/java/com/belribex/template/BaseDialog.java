package com.belribex.template;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.videoapp.kuaidou.R;

/**
 * Dialog with the given layout, shown full width at the bottom of the screen.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int layoutId) {
        super(context, R.style.mo);
        setContentView(layoutId);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
