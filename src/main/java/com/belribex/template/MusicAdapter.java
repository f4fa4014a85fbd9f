/*
 * Binds music rows showing name, singer, cover and collect icon, and forwards play, collect and
 * download taps to the listener with the item's current position. The row whose id equals
 * selectedMusicId gets a widened cover background (right margin maxMargin) and a spinning cover;
 * every other row is collapsed and still. bean.isListening records the state a row was last drawn
 * in, so the width animation plays only on a change and a rebind in the same state snaps to the
 * end values. The host changes selectedMusicId and rebinds to move the selection.
 */
package com.belribex.template;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.custom.DiskImageView;
import com.belribex.templateandroid.entity.MusicBean;

/**
 * Description:音频适配器
 */
public final class MusicAdapter extends BaseRecyclerAdapter<MusicBean> {

    private static final int TYPE_COVER = 0;

    /**
     * Host callbacks; position is looked up at click time, not captured at bind time.
     */
    public interface MusicAdapterListener {
        void onPlayClick(int position, MusicBean bean);

        void onCollectClick(MusicBean bean);

        void onDownloadClick(int position, MusicBean bean);
    }

    @Override
    public final int getItemViewType(int position) {
        return TYPE_COVER;
    }

    @Override
    public final void bindItem(int position, View convertView, int viewType, MusicBean item) {
        bindItem(convertView, viewType, item);
    }

    @Override
    public final ItemViewType[] createViewTypes() {
        return new ItemViewType[]{
                new ItemViewType(TYPE_COVER, R.layout.bm),
        };
    }

    /**
     * Pixel sizes from dp: the expanded state pairs a 124dp right margin with 10dp icon padding,
     * the collapsed state 55dp with 13dp.
     */
    int maxMargin;
    int minMargin;
    int expandedPadding;
    int collapsedPadding;

    public MusicAdapterListener listener;

    /**
     * Null or empty means no row is selected.
     */
    public String selectedMusicId = null;

    public MusicAdapter(Context context) {
        super(context);
        maxMargin = DensityUtils.dip2px(context, 124f);
        minMargin = DensityUtils.dip2px(context, 55f);
        expandedPadding = DensityUtils.dip2px(context, 10f);
        collapsedPadding = DensityUtils.dip2px(context, 13f);
    }

    /**
     * Linear scan; returns -1 when nothing is selected or no item has that id. indexOf yields the
     * first item equal to the match.
     */
    public final int getSelectedPosition() {
        if (TextUtils.isEmpty(selectedMusicId)) {
            return -1;
        }

        for (MusicBean info : items) {
            String musicId = info.getMusicId();
            if (!TextUtils.isEmpty(musicId) && selectedMusicId.equals(musicId)) {
                return items.indexOf(info);
            }
        }
        return -1;
    }

    //音乐item绑定
    private void bindItem(View convertView, int viewType, final MusicBean bean) {
        if (viewType == TYPE_COVER) {
            View musicLayout = ViewHolderHelper.get(convertView, R.id.f6);

            musicLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The list may have changed since this row was bound, so the bean's index
                        // is recomputed; a bean no longer in the list is ignored.
                        int position = items.indexOf(bean);
                        if (position < 0 || position >= items.size()) {
                            return;
                        }
                        listener.onPlayClick(position, bean);
                    }
                }
            });

            TextView musicName = (TextView) ViewHolderHelper.get(convertView, R.id.ik);
            musicName.setText(bean.getMusicName());
            TextView musicSinger = (TextView) ViewHolderHelper.get(convertView, R.id.hy);
            musicSinger.setText(bean.getSinger());

            final DiskImageView cover = (DiskImageView) ViewHolderHelper.get(convertView, R.id.cv);
            cover.setImageURI(Uri.parse(bean.getPreview()));
            final ImageView musicCollect = (ImageView) ViewHolderHelper.get(convertView, R.id.ct);
            // Only 1 counts as collected; any other value shows the uncollected icon.
            if (bean.getIsCollect() == 1) {
                musicCollect.setImageResource(R.drawable.ga);
            } else {
                musicCollect.setImageResource(R.drawable.g_);
            }
            musicCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCollectClick(bean);
                    }
                }
            });

            View musicDownload = ViewHolderHelper.get(convertView, R.id.jc);
            musicDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int position = items.indexOf(bean);
                        if (position < 0 || position >= items.size()) {
                            return;
                        }
                        listener.onDownloadClick(position, bean);
                    }
                }
            });

            final View musicCoverBgLayout = ViewHolderHelper.get(convertView, R.id.cd);
            // Four cases: selected and not yet listening animates open; selected and already
            // listening snaps open; unselected but listening animates closed; otherwise it snaps
            // closed. The flag is then set to match, so the next bind snaps.
            if (selectedMusicId != null && selectedMusicId.equals(bean.getMusicId())) {
                if (!bean.isListening()) {
                    expandCover(musicCoverBgLayout, musicCollect);
                } else {
                    setRightMargin(musicCoverBgLayout, maxMargin);
                    musicCollect.setPadding(expandedPadding, expandedPadding, expandedPadding, expandedPadding);
                }
                bean.setListening(true);
                cover.setRotating(true);
                // startRotation returns early if the cover already has an animation, so rebinding
                // a playing row does not restart the spin.
                startRotation(cover);
            } else {
                if (bean.isListening()) {
                    collapseCover(musicCoverBgLayout, musicCollect);
                } else {
                    setRightMargin(musicCoverBgLayout, minMargin);
                    musicCollect.setPadding(collapsedPadding, collapsedPadding, collapsedPadding, collapsedPadding);
                }
                bean.setListening(false);
                cover.setRotating(false);
                stopRotation(cover);
            }
        }
    }

    /**
     * Animates the right margin from minMargin to maxMargin over 300ms. The padding is set at
     * start, and both end and cancel reapply the final margin and padding, so the row always lands
     * on the expanded values.
     */
    private void expandCover(final View musicCoverBgLayout, final View musicCollect) {
        if (musicCoverBgLayout == null) {
            return;
        }
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                float margin = (float) animation.getAnimatedValue();
                setRightMargin(musicCoverBgLayout, margin);
            }
        };

        ValueAnimator animator = ValueAnimator.ofFloat(minMargin, maxMargin);
        animator.setDuration(300);
        animator.addUpdateListener(updateListener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                musicCollect.setPadding(expandedPadding, expandedPadding, expandedPadding, expandedPadding);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setRightMargin(musicCoverBgLayout, maxMargin);
                musicCollect.setPadding(expandedPadding, expandedPadding, expandedPadding, expandedPadding);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setRightMargin(musicCoverBgLayout, maxMargin);
                musicCollect.setPadding(expandedPadding, expandedPadding, expandedPadding, expandedPadding);
            }
        });
        animator.start();
    }

    /**
     * Reverse of expandCover: maxMargin to minMargin over 300ms, finishing on the collapsed margin
     * and padding.
     */
    private void collapseCover(final View musicCoverBgLayout, final View musicCollect) {
        if (musicCoverBgLayout == null) {
            return;
        }
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                float margin = (float) animation.getAnimatedValue();
                setRightMargin(musicCoverBgLayout, margin);
            }
        };

        ValueAnimator animator = ValueAnimator.ofFloat(maxMargin, minMargin);
        animator.setDuration(300);
        animator.addUpdateListener(updateListener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                musicCollect.setPadding(collapsedPadding, collapsedPadding, collapsedPadding, collapsedPadding);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setRightMargin(musicCoverBgLayout, minMargin);
                musicCollect.setPadding(collapsedPadding, collapsedPadding, collapsedPadding, collapsedPadding);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setRightMargin(musicCoverBgLayout, minMargin);
                musicCollect.setPadding(collapsedPadding, collapsedPadding, collapsedPadding, collapsedPadding);
            }
        });
        animator.start();
    }

    /**
     * Requires margin-capable layout params; the float is truncated toward zero, and
     * setLayoutParams triggers a new layout.
     */
    static void setRightMargin(View view, float margin) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.rightMargin = (int) margin;
        view.setLayoutParams(layoutParams);
    }

    //开始旋转封面
    private void startRotation(final View cover) {
        if (cover == null || cover.getAnimation() != null) {
            return;
        }
        RotateAnimation rotateAnimation = new RotateAnimation(0.f, 360.f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 10 seconds, repeating forever at constant speed.
        rotateAnimation.setDuration(10000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Marks the view as holding transient state while it spins; the flag is cleared when the
        // animation ends.
        cover.setHasTransientState(true);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cover.setHasTransientState(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        cover.startAnimation(rotateAnimation);
    }

    /**
     * Removes the spin animation from the cover, returning it to its unrotated pose.
     */
    private static void stopRotation(View cover) {
        if (cover == null) {
            return;
        }
        cover.clearAnimation();
    }
}
