package com.belribex.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belribex.templateandroid.custom.FrameThumbnailView;
import com.belribex.templateandroid.entity.BindFrameData;

import java.util.ArrayList;
import java.util.List;

/**
 * The bind screen's strip of page thumbnails: each page's bitmap with its number, the selected
 * page outlined.
 */
public final class FrameThumbAdapter extends RecyclerView.Adapter<FrameThumbAdapter.ViewHolder> {

    public final List<BindFrameData> items = new ArrayList<>();
    public BaseRecyclerAdapter.OnItemClickListener onItemClickListener;
    public int selectedPosition;
    /** Width over height of the template. */
    public float ratio = 1;

    private final Context context;

    public FrameThumbAdapter(Context context) {
        this.context = context;
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final FrameThumbnailView thumbView;

        ViewHolder(FrameThumbnailView itemView) {
            super(itemView);
            thumbView = itemView;
        }
    }

    public final void setItems(List<BindFrameData> newItems, boolean notify) {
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
        FrameThumbnailView view = new FrameThumbnailView(context);
        int height = DensityUtils.dp2px(context, 56);
        int margin = DensityUtils.dp2px(context, 4);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        lp.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(lp);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        FrameThumbnailView view = holder.thumbView;
        view.setRatioWidth(ratio);
        view.setRatioHeight(1);
        view.setWidth2Height(false);
        view.setNumber(position + 1);
        view.setSelected(position == selectedPosition);
        view.setImageBitmap(items.get(position).getBitmap());
        view.invalidate();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, adapterPosition);
                }
            }
        });
    }
}
