/*
 * Shows a small floating TextView with the current progress above a SeekBar's thumb, placed in its
 * own window through WindowManager. show lazily creates the window parameters and the view,
 * positions them and grows the view in; updateProgress moves and relabels it while it exists.
 * hideWithDelay fades it after two seconds and then calls dismiss to remove the window, and a show
 * during that delay cancels the hide. Only the first positioning fixes the bubble's height and
 * vertical offset.
 */
package com.belribex.template;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarBubble {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private TextView bubbleView;
    private AnimatorSet hideAnimator;
    /**
     * Cached window position of the SeekBar; once it is non-null, height and y are already set,
     * and dismiss does not clear it.
     */
    private int[] location;

    public final void updateProgress(SeekBar seekBar, int progress) {
        if (bubbleView != null) {
            updatePosition(seekBar, progress);
            // show must have run first, since it creates windowManager and layoutParams; a
            // non-null bubbleView guarantees that.
            windowManager.updateViewLayout(bubbleView, layoutParams);
            bubbleView.setText(String.valueOf(progress));
        }
    }

    public final void show(SeekBar seekBar) {
        Context context = seekBar.getContext();
        int progress = seekBar.getProgress();

        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams();
            // Touches outside the bubble pass to windows behind it, and the bubble never takes
            // input focus.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Start and top gravity make x and y offsets from the top-left corner.
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;
        }

        updatePosition(seekBar, progress);

        if (bubbleView == null) {
            bubbleView = new TextView(context);
            bubbleView.setTextColor(Color.WHITE);
            bubbleView.setTextSize(15);
            bubbleView.setGravity(Gravity.CENTER);
            // Starts at half size and transparent so that showAnimation grows and fades it in.
            bubbleView.setScaleX(0.5f);
            bubbleView.setScaleY(0.5f);
            bubbleView.setAlpha(0f);
            bubbleView.setShadowLayer(dpToPx(context, 6), 0, dpToPx(context, 1), 0x66000000);
            windowManager.addView(bubbleView, layoutParams);
        }

        bubbleView.setText(String.valueOf(progress));
        showAnimation();
    }

    private void updatePosition(SeekBar seekBar, int progress) {
        int width = getBubbleSize(seekBar);
        // Thumb position along the track, in integer math. Example: width 500, paddings of 25 and
        // max 100 at progress 40 give 450 * 40 / 100 + 25 = 205. A max of 0 throws
        // ArithmeticException.
        int pos = (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight())
                * progress / seekBar.getMax() + seekBar.getPaddingLeft();
        // Half the bubble width minus a thumb correction that is zero at progress 50 and grows to
        // 1.5 thumb offsets toward either end, with opposite signs. Example: width 64 and thumb
        // offset 20 give 32 - 30 = 2 at progress 0 and 32 + 30 = 62 at progress 100.
        int offset = width / 2 - (int) (seekBar.getThumbOffset() * ((50 - progress) / 50.0f) * 1.5f);

        layoutParams.width = width;
        layoutParams.x = pos - offset;

        if (location == null) {
            layoutParams.height = dpToPx(seekBar.getContext(), 32);
            location = new int[2];
            seekBar.getLocationInWindow(location);
            // Places the bubble 28dp above the SeekBar's top in window coordinates, then subtracts
            // the gap between its screen and window y positions.
            layoutParams.y = location[1] - dpToPx(seekBar.getContext(), 28);

            int[] screenLocation = new int[2];
            seekBar.getLocationOnScreen(screenLocation);
            int statusBarHeight = Math.abs(screenLocation[1] - location[1]);
            layoutParams.y -= statusBarHeight;
        }
    }

    private static int getBubbleSize(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        // Width grows with the digit count of the SeekBar's current progress, not of the argument:
        // 27, 32 or 37 dp for one, two or more digits.
        if (progress < 10) {
            return dpToPx(seekBar.getContext(), 27);
        } else if (progress < 100) {
            return dpToPx(seekBar.getContext(), 32);
        } else {
            return dpToPx(seekBar.getContext(), 37);
        }
    }

    private static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds non-negative values to the nearest pixel.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public final void dismiss() {
        if (bubbleView != null) {
            bubbleView.setVisibility(View.INVISIBLE);
            try {
                // Removal errors are ignored; clearing the field afterwards lets the next show add
                // a fresh view.
                windowManager.removeView(bubbleView);
            } catch (Exception ignored) {
            }
            bubbleView = null;
        }
    }

    private void showAnimation() {
        if (bubbleView == null) return;

        if (hideAnimator != null) {
            // Cancelling a pending hide marks it cancelled in its listener, so its end callback
            // skips dismiss and the bubble stays.
            hideAnimator.cancel();
        }

        // Animates from the current values, so a show that interrupts a fade continues from where
        // the fade stopped.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(bubbleView, "alpha", bubbleView.getAlpha(), 0.95f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(bubbleView, "scaleX", bubbleView.getScaleX(), 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(bubbleView, "scaleY", bubbleView.getScaleY(), 1f);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(100L);
        set.play(alpha).with(scaleX).with(scaleY);
        set.start();
    }

    public final void hideWithDelay() {
        if (bubbleView == null) return;

        ObjectAnimator alpha = ObjectAnimator.ofFloat(bubbleView, "alpha", bubbleView.getAlpha(), 0f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(bubbleView, "scaleX", bubbleView.getScaleX(), 0.5f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(bubbleView, "scaleY", bubbleView.getScaleY(), 0.5f);

        // Each call replaces the stored animator, and showAnimation cancels only the latest one.
        hideAnimator = new AnimatorSet();
        hideAnimator.setDuration(200L);
        hideAnimator.playTogether(alpha, scaleX, scaleY);
        hideAnimator.setStartDelay(2000L);
        hideAnimator.addListener(new Animator.AnimatorListener() {
            // Set by onAnimationCancel; onAnimationEnd still runs after a cancel, and this flag
            // tells the two cases apart.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    SeekBarBubble.this.dismiss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        hideAnimator.start();
    }
}
