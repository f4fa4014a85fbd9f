/*
 * Shows a small non-dimming loading dialog whose frame animation runs while the dialog is visible.
 * show sizes the window and starts the animation; dismiss stops it.
 */
package com.belribex.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.videoapp.kuaidou.R;

public final class LoadingDialog extends Dialog {
    private AnimationDrawable anim;
    private Context context;
    private int dialogWidth;

    public LoadingDialog(Context context) {
        super(context, R.style.mo);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.c3);
        this.anim = (AnimationDrawable) ((ImageView) findViewById(R.id.d5)).getDrawable();
        RecyclerDecorationBuilder.builder().solidColor("#CC0E0B21").cornerRadius(this.context, 10.0f).applyTo(findViewById(R.id.f6));
        this.dialogWidth = computeDialogWidth(this.context);
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        if (this.anim != null && this.anim.isRunning()) {
            this.anim.stop();
        }
    }

    @Override
    public final void show() {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = this.dialogWidth;
        // -2 is WRAP_CONTENT, so the height follows the content while the width is fixed.
        attributes.height = -2;
        attributes.dimAmount = 0.0f;
        super.show();
        window.setAttributes(attributes);
        // Attributes are applied again after super.show(), and the dim-behind flag is cleared, so
        // together with a zero dimAmount nothing behind the dialog is darkened.
        window.clearFlags(2);
        // On the first show, super.show() runs onCreate, so anim is already set by this check.
        if (this.anim != null && !this.anim.isRunning()) {
            this.anim.start();
        }
    }

    private static int computeDialogWidth(Context context) {
        // Converts 70 dp to pixels, rounded to nearest; at density 3, 210.5 truncates to 210.
        return (int) ((context.getResources().getDisplayMetrics().density * 70.0f) + 0.5f);
    }
}
