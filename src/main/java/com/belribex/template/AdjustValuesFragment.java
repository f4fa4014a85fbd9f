/*
 * Shows two seek bars, each ranging 0 to 100, that edit a pair of fractional values and report
 * them to an AdjustListener. initViews wires the confirm button and both bars to the same
 * conversion, progress divided by max, so listeners receive fractions of the bar. onValuesChanged
 * fires on every bar change, and onValuesConfirmed fires on the confirm tap. setValues works the
 * other way, scaling fractions by 100 into progress. Like setPrimaryEnabled and
 * setSecondaryEnabled, it needs initViews to have run first so the bar and label fields are set.
 */
package com.belribex.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.custom.AdjustSeekBar;

public class AdjustValuesFragment
        extends BaseFragment2 {
    private AdjustSeekBar primarySeekBar;
    private AdjustSeekBar secondarySeekBar;

    private TextView primaryLabel;
    private TextView secondaryLabel;

    private ImageView confirmButton;

    /**
     * Last pair given to setValues, kept as passed, before it is truncated into integer progress.
     */
    private float firstValue;
    private float secondValue;

    /**
     * Receives both live and confirmed values; while it is null, bar changes and confirm taps are
     * ignored.
     */
    public AdjustListener listener;


    public static AdjustValuesFragment newInstance() {
        AdjustValuesFragment fragment = new AdjustValuesFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.b7, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected final void initViews(View view) {
        confirmButton = (ImageView) view.findViewById(R.id.ae);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // Float division gives the fraction of the bar, e.g. progress 37 of max 100
                    // yields 0.37; both bars are read so the listener gets the pair together.
                    float firstProgress = (float) primarySeekBar.getProgress() / (float) primarySeekBar.getMax();
                    float secondProgress = (float) secondarySeekBar.getProgress() / (float) secondarySeekBar.getMax();
                    listener.onValuesConfirmed(firstProgress, secondProgress);
                }
            }
        });

        View seekContainer = view.findViewById(R.id.au);
        {
            float radius = DensityUtils.dpToPx(getContext(), 12.0F);

            RecyclerDecorationBuilder.Builder drawable = RecyclerDecorationBuilder.builder()
                    .solidColor(0xd81a1a2b);
            // 仅上方两个角为圆角
            drawable.cornerRadii = new float[]{radius, radius, radius, radius, 0.0F, 0.0F, 0.0F, 0.0F};
            drawable.applyTo(seekContainer);
        }


        primarySeekBar = (AdjustSeekBar) view.findViewById(R.id.a4);
        secondarySeekBar = (AdjustSeekBar) view.findViewById(R.id.a5);

        primaryLabel = (TextView) view.findViewById(R.id.iq);
        secondaryLabel = (TextView) view.findViewById(R.id.hz);

        // A single listener instance serves both bars, so a move on either bar reports the current
        // fractions of both.
        AdjustSeekBar.OnProgressChangeListener onProgressChangeListener = new AdjustSeekBar.OnProgressChangeListener() {
            @Override
            public final void onProgressChanged() {
                if (listener != null) {
                    float firstProgress = (float) primarySeekBar.getProgress() / (float) primarySeekBar.getMax();
                    float secondProgress = (float) secondarySeekBar.getProgress() / (float) secondarySeekBar.getMax();
                    listener.onValuesChanged(firstProgress, secondProgress);
                }
            }
        };
        primarySeekBar.setOnSeekBarChangeListener(onProgressChangeListener);
        secondarySeekBar.setOnSeekBarChangeListener(onProgressChangeListener);

        // The 0..100 range matches the factor of 100 used by setValues, so values set there come
        // back from the listener unchanged up to truncation.
        primarySeekBar.setMax(100);
        primarySeekBar.setMin(0);
        secondarySeekBar.setMax(100);
        secondarySeekBar.setMin(0);
    }


    public final void setValues(float firstValue, float secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;

        // The cast truncates toward zero, e.g. 0.375 becomes progress 37, so the value read back
        // later is 0.37 rather than 0.375.
        primarySeekBar.setProgress((int) (this.firstValue * 100f));
        secondarySeekBar.setProgress((int) (this.secondValue * 100f));
    }

    /**
     * Greys out the label and blocks input on the bar together; the bar's current value is still
     * read and reported whenever the other bar changes or confirm is tapped.
     */
    public final void setPrimaryEnabled(boolean enabled) {
        primaryLabel.setEnabled(enabled);
        primarySeekBar.setEnabled(enabled);
    }

    public final void setSecondaryEnabled(boolean enabled) {
        secondaryLabel.setEnabled(enabled);
        secondarySeekBar.setEnabled(enabled);
    }

    @Override
    protected final void refreshData() {
    }

    public interface AdjustListener {
        void onValuesChanged(float firstValue, float secondaryValue);

        void onValuesConfirmed(float firstValue, float secondaryValue);
    }
}
