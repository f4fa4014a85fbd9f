/*
 * Builds a two-button message dialog on a dark panel with rounded corners, configured through
 * chained setters that each return the dialog. The constructor finds the views and applies the
 * single-button and compact variants; title, message and button setters then fill in resource
 * text. In single-button mode, which button stays visible depends on whether setPositiveButton has
 * been called. applyLightTheme switches the colors and repaints the panel.
 */
package com.belribex.template;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.videoapp.kuaidou.R;

public final class MessageDialog extends BaseDialog {
    private Context context;
    private View divider;
    private TextView negativeButton;
    private TextView positiveButton;
    private View rootView;
    private TextView titleView;
    private TextView messageView;
    private boolean singleButton;

    public MessageDialog(Context context) {
        this(context, false, false);
    }

    /**
     * The byte argument is not read; this form always builds a single-button, non-compact dialog.
     */
    public MessageDialog(Context context, byte b) {
        this(context, true, false);
    }

    /**
     * singleButton shows only the button that the caller sets (the negative one until the
     * positive one is set) and keeps the divider's space while hiding it.
     * compact hides the title but keeps its slot, shrunk to a 5sp text size, and centers the
     * message.
     */
    public MessageDialog(Context context, boolean singleButton, boolean compact) {
        super(context, R.layout.aq);
        this.context = context;
        this.rootView = findViewById(R.id.f6);
        this.titleView = (TextView) findViewById(R.id.ia);
        this.messageView = (TextView) findViewById(R.id.i9);
        this.negativeButton = (TextView) findViewById(R.id.i_);
        this.positiveButton = (TextView) findViewById(R.id.i8);
        this.divider = findViewById(R.id.jm);
        this.singleButton = singleButton;
        if (singleButton) {
            this.positiveButton.setVisibility(View.GONE);
            this.divider.setVisibility(View.INVISIBLE);
        }
        if (compact) {
            this.titleView.setVisibility(View.INVISIBLE);
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5.0f);
            this.messageView.setGravity(Gravity.CENTER);
        }
        float radius = 6.0f;
        RecyclerDecorationBuilder.Builder builder = RecyclerDecorationBuilder.builder();
        // applyLightTheme reuses these corner values when it replaces this background with its own
        // fill.
        builder.cornerRadii(this.context, new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f}).solidColor(-14934998).applyTo(this.rootView);
    }

    public final MessageDialog setTitleRes(int i) {
        this.titleView.setText(i);
        return this;
    }

    public final MessageDialog setMessage(int i) {
        this.messageView.setText(i);
        return this;
    }

    /**
     * Same as setMessage; both take a string resource id.
     */
    public final MessageDialog setMessageRes(int i) {
        return setMessage(i);
    }

    public final MessageDialog setNegativeButton(int i, View.OnClickListener onClickListener) {
        return bindNegativeButton(getContext().getResources().getString(i), onClickListener);
    }

    /**
     * With a null listener the button just dismisses; a caller's listener replaces that default,
     * so it must call dismiss itself if the dialog should close.
     */
    private MessageDialog bindNegativeButton(String text, View.OnClickListener onClickListener) {
        this.negativeButton.setText(text);
        if (onClickListener == null) {
            this.negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            this.negativeButton.setOnClickListener(onClickListener);
        }
        return this;
    }

    public final MessageDialog setPositiveButton(int i, View.OnClickListener onClickListener) {
        return bindPositiveButton(getContext().getResources().getString(i), onClickListener);
    }

    private MessageDialog bindPositiveButton(String text, View.OnClickListener onClickListener) {
        this.positiveButton.setText(text);
        // In single-button mode, setting the positive button swaps which button shows: the
        // positive one appears and the negative one is hidden, even if setNegativeButton was
        // called first.
        if (this.singleButton) {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.negativeButton.setVisibility(View.GONE);
        }
        if (onClickListener == null) {
            this.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            this.positiveButton.setOnClickListener(onClickListener);
        }
        return this;
    }

    /**
     * Recolors only the negative button text; call it after applyLightTheme, which would otherwise
     * overwrite it.
     */
    public final MessageDialog setNegativeHighlight() {
        this.negativeButton.setTextColor(-38574);
        return this;
    }

    /**
     * Changes the title, negative button and divider colors and redraws the panel with a new solid
     * fill and the same corner radii; the message and positive button colors are left as they are.
     */
    public final MessageDialog applyLightTheme() {
        this.titleView.setTextColor(-13158597);
        this.negativeButton.setTextColor(-9415937);
        this.divider.setBackgroundColor(-3092256);
        RecyclerDecorationBuilder.Builder builder = RecyclerDecorationBuilder.builder();
        Context context = this.context;
        float radius = 6.0f;
        builder.cornerRadii(context, new float[]{radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f}).solidColor(-1).applyTo(this.rootView);
        return this;
    }
}
