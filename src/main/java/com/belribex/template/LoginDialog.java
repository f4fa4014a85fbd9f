/*
 * Builds its content in code as a white vertical column of two centered text rows. The rows carry
 * the ids the host looks up to attach its click listeners.
 */
package com.belribex.template;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.videoapp.kuaidou.R;

/**
 * Sign-in choice: WeChat (R.id.d7) or QQ (R.id.d6). The host sets the click listeners.
 */
public class LoginDialog extends Dialog {

    public LoginDialog(Context context) {
        super(context, R.style.mo);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.addView(createItem(context, R.id.d7, "WeChat"));
        root.addView(createItem(context, R.id.d6, "QQ"));
        setContentView(root);
    }

    private static TextView createItem(Context context, int id, String text) {
        TextView item = new TextView(context);
        item.setId(id);
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        // Converts 16dp to pixels by screen density; for example, density 2.0 gives 32 px on every
        // side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        item.setPadding(padding, padding, padding, padding);
        return item;
    }
}
