package com.belribex.template;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.videoapp.kuaidou.R;

public final class ToastHelper {

    private Toast toast;

    /**
     * The layout must contain a TextView with id ja, otherwise setText throws.
     */
    private ToastHelper(Context context, CharSequence text, int duration) {
        View layout = LayoutInflater.from(context).inflate(R.layout.by, null);
        TextView tv = layout.findViewById(R.id.ja);
        tv.setText(text);

        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public static ToastHelper makeText(Context context, CharSequence text, int duration) {
        // The application context is used so the toast does not hold a reference to the calling
        // activity.
        return new ToastHelper(context.getApplicationContext(), text, duration);
    }

    public final void show() {
        if (toast != null) {
            toast.show();
        }
    }
}
