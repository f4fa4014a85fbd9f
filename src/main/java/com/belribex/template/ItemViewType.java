/*
 * Pairs a view type value with a layout resource and turns an array of them into a sparse array
 * keyed by type. It rejects an empty array and any array whose types are not 0, 1, 2 and so on, in
 * order.
 */
package com.belribex.template;

import android.util.SparseArray;

public final class ItemViewType {
    /**
     * View type; types start from 0.
     */
    public final int type;
    public final int layoutId;

    public ItemViewType(int type, int layoutId) {
        this.type = type;
        this.layoutId = layoutId;
    }

    public static SparseArray<ItemViewType> toSparseArray(ItemViewType[] viewTypeArray) {
        if (viewTypeArray.length == 0) {
            throw new RuntimeException("View types array length can not be 0.");
        }
        final SparseArray<ItemViewType> viewTypeSparseArray = new SparseArray<>(viewTypeArray.length);
        for (int i = 0; i < viewTypeArray.length; i++) {
            final ItemViewType type = viewTypeArray[i];
            // Each entry's type must equal its index: [0, 1] passes, while [1] or [0, 2] fails at
            // the first mismatch.
            if (type.type != i) {
                throw new RuntimeException("View types starts from 0 and need to be contiguous : " + type.type);
            }
            if (viewTypeSparseArray.get(type.type) != null) {
                throw new RuntimeException("View types can not have same type : " + type.type);
            }
            viewTypeSparseArray.put(type.type, type);
        }
        return viewTypeSparseArray;
    }
}
