/*
 * RecyclerView adapter that shows drafts in a single row layout. It fills title, edit time and
 * cover from each DraftsInfo and forwards open and delete taps to an optional
 * DraftsActionListener.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.DraftsInfo;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DraftsAdapter extends BaseRecyclerAdapter {
    private SimpleDateFormat dateFormat;
    public DraftsActionListener listener;


    public DraftsAdapter(Context context) {
        super(context);
        // The fixed English locale keeps the year-month-day hour:minute output in the same digits
        // and layout on every device.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    }

    @Override
    public final ItemViewType[] createViewTypes() {
        return new ItemViewType[]{new ItemViewType(0, R.layout.bd)};
    }

    @Override
    public final int getItemViewType(int position) {
        // Every row uses view type 0, the one type registered in createViewTypes.
        return 0;
    }

    @Override
    public final void bindItem(int position, View view, int viewType, Object item) {
        // Items must be DraftsInfo; any other type fails here with a ClassCastException.
        bindDraft(view, viewType, (DraftsInfo) item);
    }


    private void bindDraft(View view, int viewType, final DraftsInfo draft) {
        if (viewType == 0) {
            TextView tvTitle = (TextView) ViewHolderHelper.get(view, R.id.ik);
            tvTitle.setText(draft.getName());
            TextView tvTime = (TextView) ViewHolderHelper.get(view, R.id.i5);
            tvTime.setText(dateFormat.format(draft.getEditedTime()));
            SimpleDraweeView ivCover = (SimpleDraweeView) ViewHolderHelper.get(view, R.id.cv);
            ivCover.setImageURI(Uri.parse(draft.getCoverUrl()));
            // Click handlers are rebuilt on each bind and capture the draft just bound, so a
            // recycled row acts on its current item. The listener field is read at tap time, so it
            // may be set after binding; while it is null, taps do nothing.
            ViewHolderHelper.get(view, R.id.cw).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOpen(draft);
                    }
                }
            });
            ViewHolderHelper.get(view, R.id.cy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(draft);
                    }
                }
            });

        }
    }

    /**
     * Receives the DraftsInfo whose open or delete control was tapped.
     */
    public interface DraftsActionListener {
        void onOpen(DraftsInfo data);

        void onDelete(DraftsInfo data);
    }
}
