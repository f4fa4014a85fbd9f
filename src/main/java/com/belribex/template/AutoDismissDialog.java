/*
 * Shows a small untitled dialog with one formatted message on a transparent window and closes it
 * by itself 3.5 seconds after it is built. The constructor records the mode and screen density.
 * onCreate lays out the view, styles the message and schedules the dismissal.
 */
package com.belribex.template;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.videoapp.kuaidou.R;

public final class AutoDismissDialog extends Dialog {
    private Context context;
    private float density;
    private TextView messageView;
    private int mode;
    private int count;

    public AutoDismissDialog(Context context, int i) {
        super(context);
        // Density scales the 2-unit elevation in onCreate; at density 2.75 it gives (int) 5.5 = 5
        // pixels.
        this.density = context.getResources().getDisplayMetrics().density;
        this.context = context;
        this.count = 5;
        this.mode = i;
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        // The no-title feature must be requested before content is set, so it comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.aw);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.messageView = (TextView) findViewById(R.id.h7);
        RecyclerDecorationBuilder.Builder builder = RecyclerDecorationBuilder.builder().solidColor(-520093697);
        this.messageView.setElevation((int) (this.density * 2.0f));
        builder.applyTo(this.messageView);
        this.messageView.setText(this.context.getString(this.mode == 0 ? R.string.e_ : R.string.ev, new Object[]{Integer.valueOf(this.count)}));
        this.messageView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (AutoDismissDialog.this.isShowing()) {
                    dismiss();
                }
            }
        }, 3500);
    }
}
