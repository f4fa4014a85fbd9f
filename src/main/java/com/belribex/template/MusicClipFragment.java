/*
 * Lets the user pick a segment of a track on a MusicClipView and reports it in microseconds.
 * setClipData takes the duration, start and range in microseconds and gives the view fractions of
 * the duration. The view reports fractions back, which are multiplied by the stored duration
 * before they reach ClipListener. A start change only updates the start-time label, and a finished
 * change reports onClipChanged. The confirm button reports the final clip and then onConfirm.
 */
package com.belribex.template;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.custom.MusicClipView;

import java.util.Locale;

/**
 * 音乐裁剪 page
 */
public class MusicClipFragment
        extends BaseFragment2
        implements MusicClipView.OnMusicClipListener {
    private MusicClipView clipView;
    private TextView startTimeText;
    private ImageView confirmButton;

    /**
     * Track length in microseconds; every fraction from the view is scaled by it, so while it is
     * still 0 every reported start and range is 0.
     */
    private long duration;
    private long clipStart;
    private long clipRange;

    public ClipListener listener;


    public static MusicClipFragment newInstance() {
        MusicClipFragment fragment = new MusicClipFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.b5, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected final void initViews(View view) {
        clipView = (MusicClipView) view.findViewById(R.id.ef);
        clipView.setOnMusicClipListener(this);

        startTimeText = (TextView) view.findViewById(R.id.i4);

        confirmButton = (ImageView) view.findViewById(R.id.ah);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                float clipStart = MusicClipFragment.this.clipView.getClipStart();
                // E.g. a start fraction of 0.25 on a 200,000,000 µs track gives 50,000,000 µs; the
                // cast truncates any fractional microsecond.
                long clipStartMicros = (long) (clipStart * MusicClipFragment.this.duration);
                float clipRange = MusicClipFragment.this.clipView.getClipRange();
                long clipRangeMicros = (long) (clipRange * MusicClipFragment.this.duration);
                if (listener != null) {
                    // The clip is sent again right before onConfirm, so the listener holds the
                    // exact values at the moment of confirmation.
                    listener.onClipChanged(clipStartMicros, clipRangeMicros);
                    listener.onConfirm();
                }
            }
        });

        View clipViewContainer = view.findViewById(R.id.ca);
        RecyclerDecorationBuilder.Builder builder = RecyclerDecorationBuilder.builder();
        builder.shape = 0;
        builder.gradient(GradientDrawable.Orientation.BOTTOM_TOP, -0xe2e2c4, 0x1d1d3c)
                .applyTo(clipViewContainer);
    }


    public final void setClipData(long duration, long clipStart, long clipRange) {
        this.duration = duration;
        this.clipStart = clipStart;
        this.clipRange = clipRange;

        // The range goes first, since the start is clamped to 1 - range.
        clipView.setClipRange((float) clipRange / this.duration);
        clipView.setClipStart((float) clipStart / this.duration);

        updateStartText(clipStart);
    }

    @Override
    public final void onClipStartChanged(float startProgress) {
        // Only refreshes the label; listeners learn of the new clip through onClipChanged.
        long clipStart = (long) (startProgress * duration);
        updateStartText(clipStart);
    }


    private void updateStartText(long clipStart) {
        // Converts microseconds to whole seconds, then to minutes and seconds: 95,000,000 µs gives
        // 95 s, shown as 01:35; minutes above 99 print with more than two digits.
        long seconds = clipStart / 1000L / 1000L;
        String time = String.format(Locale.getDefault(),
                "当前从%02d:%02d开始", seconds / 60L, seconds % 60L);
        startTimeText.setText(time);
    }

    @Override
    public final void onClipChanged(float startProgress, float rangeProgress) {
        long clipStart = (long) (startProgress * duration);
        long clipRange = (long) (rangeProgress * duration);
        if (listener != null) {
            listener.onClipChanged(clipStart, clipRange);
        }
    }

    @Override
    protected final void refreshData() {
    }

    public interface ClipListener {
        void onConfirm();

        void onClipChanged(long clipStart, long clipRange);
    }
}
