/*
 * Binds template items to a two-column staggered grid. getItemViewType picks the footer or the
 * cover layout for each item. bindItem stretches the footer across both columns and hides it while
 * loading; for a cover it sets the item's aspect ratio and a Fresco request. Cover requests are
 * resized to half the screen width by a 9:16 box, and preloadItems uses the same request to fill
 * Fresco's disk cache. setLoading only changes the footer the next time it is bound.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.TemplateBean;

/**
 * Template covers in a two-column grid. An item with an empty id is a placeholder card; a footer
 * item, as wide as the grid, ends the list.
 */
public final class TemplateListAdapter extends BaseRecyclerAdapter<TemplateBean> {
    private static final int TYPE_TEMPLATE = 0;
    private static final int TYPE_FOOTER = 1;
    private final int coverWidth;
    private boolean loading;

    public TemplateListAdapter(Context context, boolean fromHome) {
        super(context);
        // Half the screen width is one column's width. The resize options decode each cover no
        // larger than that column needs.
        coverWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public ItemViewType[] createViewTypes() {
        return new ItemViewType[]{new ItemViewType(TYPE_TEMPLATE, R.layout.bc), new ItemViewType(TYPE_FOOTER, R.layout.template_list_footer)};
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isFooter() ? TYPE_FOOTER : TYPE_TEMPLATE;
    }

    @Override
    public void bindItem(int position, View contentView, int viewType, TemplateBean item) {
        if (viewType == TYPE_FOOTER) {
            ((StaggeredGridLayoutManager.LayoutParams) contentView.getLayoutParams()).setFullSpan(true);
            contentView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            return;
        }
        SimpleDraweeView cover = ViewHolderHelper.get(contentView, R.id.db);
        if (item.getCoverWidth() > 0 && item.getCoverHeight() > 0) {
            // Applied only when both sizes are positive, which also guards the division. Items
            // without sizes keep the layout's own ratio.
            cover.setAspectRatio(item.getCoverWidth() / item.getCoverHeight());
        }
        if (TextUtils.isEmpty(item.getCover())) {
            // Clearing the image stops a recycled view from keeping the previous item's cover.
            cover.setImageURI((String) null);
        } else {
            cover.setImageRequest(coverRequest(item.getCover()));
        }
    }

    /** Fetches the covers of the given items into Fresco's disk cache ahead of display. */
    public void preloadItems(int start, int count) {
        // Stops at the end of the list, so a range running past it is cut short. Example: start
        // 18, count 5 and 20 items loads items 18 and 19 only.
        for (int i = start; i < start + count && i < items.size(); i++) {
            String cover = items.get(i).getCover();
            if (!TextUtils.isEmpty(cover)) {
                Fresco.getImagePipeline().prefetchToDiskCache(coverRequest(cover), null);
            }
        }
    }

    /**
     * Example: a 1080-pixel-wide screen gives coverWidth 540 and a resize box of 540 x 960.
     */
    private ImageRequest coverRequest(String cover) {
        return ImageRequestBuilder.newBuilderWithSource(Uri.parse(cover))
                .setResizeOptions(new ResizeOptions(coverWidth, coverWidth * 16 / 9))
                .build();
    }
}
