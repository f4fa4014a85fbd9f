/*
 * Shows a centred toast with a custom layout whose text view holds the given text. makeText keeps
 * the application context. show posts to the main looper, where the layout is inflated and a new
 * Toast is built on each call.
 */
package com.belribex.template;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.videoapp.kuaidou.R;

public final class ToastHelper {

    private Toast toast;
    private final Context context;
    private final CharSequence text;
    private final int duration;

    private ToastHelper(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    private void create() {
        View layout = LayoutInflater.from(context).inflate(R.layout.by, null);
        TextView tv = layout.findViewById(R.id.ja);
        tv.setText(text);

        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public static ToastHelper makeText(Context context, CharSequence text, int duration) {
        // Keeps the application context rather than the caller's, so the helper does not keep an
        // activity reachable.
        return new ToastHelper(context.getApplicationContext(), text, duration);
    }

    /**
     * Shown from the main thread, so callers on a worker thread (DownLoadService) may call it.
     */
    public final void show() {
        // Inflation and Toast construction also happen inside the posted task, so a call from any
        // thread touches views only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                create();
                toast.show();
            }
        });
    }
}
