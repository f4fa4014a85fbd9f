/*
 * RecyclerView adapter that shows template covers in one layout, decoding each cover through
 * Fresco at a reduced size.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.TemplateBean;

public final class TemplateCoverAdapter extends BaseRecyclerAdapter {
    private int screenWidth;

    public TemplateCoverAdapter(Context context) {
        super(context);
        // Width of the default display in pixels, read once at construction and used for every
        // cover request.
        screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }


    @Override
    public final ItemViewType[] createViewTypes() {
        return new ItemViewType[]{new ItemViewType(0, R.layout.bc)};
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final void bindItem(int position, View view, int viewType, Object item) {
        bindCover(view, viewType, (TemplateBean) item);
    }


    private void bindCover(View view, int viewType, TemplateBean cover) {
        if (viewType == 0) {
            SimpleDraweeView ivCover = (SimpleDraweeView) ViewHolderHelper.get(view, R.id.db);
            String uri = cover.getCover();
            if (uri != null) {
                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
                // Decoding is capped at a square one third of the screen width, e.g. 360 by 360 on
                // a 1080-pixel-wide screen.
                builder.setResizeOptions(new ResizeOptions(screenWidth / 3, screenWidth / 3));
                ivCover.setImageRequest(builder.build());
            } else {
                // Without a cover URI the view is set to resource 0, so a recycled cell does not
                // keep the previous item's image.
                ivCover.setImageResource(0);
            }
        }
    }
}
