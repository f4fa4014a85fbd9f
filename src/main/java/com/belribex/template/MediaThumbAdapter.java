/*
 * Shows a list of MediaInfo as square thumbnails built in code. Each item's file path is loaded
 * through Fresco at the thumbnail's size, and taps are reported through onItemClickListener.
 * selectedPosition only affects how a row is drawn. After changing it, the caller must rebind or
 * notify for the outline to move.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.templateandroid.entity.media.MediaInfo;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The clip editor's strip of picked videos: a Fresco thumbnail per clip, the selected one
 * outlined.
 */
public final class MediaThumbAdapter extends RecyclerView.Adapter<MediaThumbAdapter.ViewHolder> {

    /**
     * Public and filled in place by setItems; changing it without a notify call leaves the
     * RecyclerView showing stale rows.
     */
    public final List<MediaInfo> items = new ArrayList<>();
    public BaseRecyclerAdapter.OnItemClickListener onItemClickListener;
    public int selectedPosition;

    private final Context context;
    private final int size;

    public MediaThumbAdapter(Context context) {
        this.context = context;
        // The side length in pixels, used both for the item's layout params and for the decode
        // size.
        this.size = DensityUtils.dp2px(context, 56);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView thumbView;

        ViewHolder(SimpleDraweeView itemView) {
            super(itemView);
            thumbView = itemView;
        }
    }

    /**
     * Copies the given elements, so later changes to newItems do not reach the adapter. With
     * notify false the caller must notify itself.
     */
    public final void setItems(List<MediaInfo> newItems, boolean notify) {
        items.clear();
        items.addAll(newItems);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SimpleDraweeView view = new SimpleDraweeView(context);
        int margin = DensityUtils.dp2px(context, 4);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        lp.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(lp);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SimpleDraweeView view = holder.thumbView;
        // A fresh RoundingParams is built on every bind, so a recycled view that was outlined
        // loses its border.
        RoundingParams rounding = RoundingParams.fromCornersRadius(DensityUtils.dp2px(context, 3));
        if (position == selectedPosition) {
            rounding.setBorder(0xFF7052FF, DensityUtils.dp2px(context, 2));
        }
        view.getHierarchy().setRoundingParams(rounding);
        view.setImageRequest(ImageRequestBuilder
                .newBuilderWithSource(Uri.parse("file://" + items.get(position).getPath()))
                .setResizeOptions(new ResizeOptions(size, size))
                .build());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than capturing the bound one, because
                // inserts and removals shift rows without rebinding. NO_POSITION during a pending
                // layout is ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, adapterPosition);
                }
            }
        });
    }
}
