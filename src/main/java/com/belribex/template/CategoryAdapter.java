/*
 * Binds TemplateCategoryBean items to a single row layout. createViewTypes declares the one view
 * type 0, and bindItem fills each reused row's preview image and name text, looking up the views
 * through ViewHolderHelper.
 */
package com.belribex.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.TemplateCategoryBean;

/**
 * The home tab's category strip: each category's preview and name.
 */
public final class CategoryAdapter extends BaseRecyclerAdapter<TemplateCategoryBean> {

    public CategoryAdapter(Context context) {
        super(context);
    }

    @Override
    public ItemViewType[] createViewTypes() {
        return new ItemViewType[]{new ItemViewType(0, R.layout.category_item)};
    }

    @Override
    public void bindItem(int position, View contentView, int viewType, TemplateCategoryBean item) {
        SimpleDraweeView preview = ViewHolderHelper.get(contentView, R.id.cv);
        TextView name = ViewHolderHelper.get(contentView, R.id.ik);
        // An empty preview sets a null URI, so a recycled row drops the previous category's image
        // instead of keeping it.
        if (TextUtils.isEmpty(item.getPreview())) {
            preview.setImageURI((String) null);
        } else {
            preview.setImageURI(item.getPreview());
        }
        name.setText(item.getCategoryName());
    }
}
