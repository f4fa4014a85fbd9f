/*
 * Caches child-view lookups in a SparseArray stored as the parent view's tag, so later calls for
 * the same id skip findViewById. The tag must be unused or already hold this cache, or the cast
 * fails. Ids that are not found are not cached and are searched again on each call, and the
 * generic return type is an unchecked cast.
 */
package com.belribex.template;

import android.util.SparseArray;
import android.view.View;

public final class ViewHolderHelper {
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            if (childView != null) {
                viewHolder.put(id, childView);
            }
        }
        return (T) childView;
    }
}
