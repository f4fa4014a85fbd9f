/*
 * RecyclerView adapter over an in-memory list that maps each view type to a layout and leaves
 * binding to subclasses. The constructor validates the types from createViewTypes into a sparse
 * array. onCreateViewHolder inflates the layout for the requested type, and onBindViewHolder
 * passes the item, its view and its type to bindItem, then wires the optional click listener. The
 * list mutators change items and, when asked, post the matching RecyclerView notification.
 */
package com.belribex.template;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder> {
    /**
     * Keyed by type value; built once in the constructor.
     */
    private final SparseArray<ItemViewType> viewTypes;
    public final List<T> items;
    public OnItemClickListener onItemClickListener;
    private final LayoutInflater inflater;

    /**
     * Item view types; their type values must start at 0 and be contiguous.
     */
    public abstract ItemViewType[] createViewTypes();

    /**
     * Binds an item to its inflated view. The view type of a position comes from
     * getItemViewType, 0 unless a subclass overrides it.
     */
    public abstract void bindItem(int position, View contentView, int viewType, T item);

    public static interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public View contentView;
        public int viewType;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.contentView = itemView;
            this.viewType = viewType;
        }
    }

    /**
     * createViewTypes is called from this constructor, before subclass fields are initialised, so
     * it must not rely on them.
     */
    public BaseRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        viewTypes = ItemViewType.toSparseArray(createViewTypes());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        final ItemViewType itemViewType = viewTypes.get(viewType);
        // Thrown when getItemViewType returns a type that was not declared, e.g. 2 when only types
        // 0 and 1 exist.
        if (itemViewType == null) {
            throw new RuntimeException("Can not find view type: " + viewType);
        }
        final View itemView = inflater.inflate(itemViewType.layoutId, parent, false);
        return new ViewHolder(itemView, viewType);
    }

    private void bindHolder(final ViewHolder holder, final int position) {
        bindItem(position, holder.contentView, holder.viewType, items.get(position));
        // The listener is checked at bind time, so one set after a row is bound takes effect only
        // on that row's next bind.
        if (onItemClickListener != null) {
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    int layoutPosition = holder.getLayoutPosition();
                    // Positions are read at click time, not bind time, because the holder may have
                    // moved since. -1 means there is no position, and differing adapter and layout
                    // positions mean an update is not yet laid out; both cases drop the click with
                    // an error log.
                    if (layoutPosition == -1 || adapterPosition == -1 || layoutPosition != adapterPosition) {
                        Log.e("BaseRecyclerViewAdapter", "RecyclerView onClick: " + adapterPosition + ", " + layoutPosition);
                    } else {
                        new StringBuilder("RecyclerView onClick: ").append(adapterPosition).append(", ").append(layoutPosition);
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(holder.itemView, adapterPosition);
                        }
                    }
                }
            });
        }
    }

    @Override
    public final BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public final long getItemId(int position) {
        return super.getItemId(position);
    }

    public final T getItem(int position) {
        return items.get(position);
    }

    /**
     * Copies newItems into the list this adapter owns, so later changes to newItems are not seen.
     */
    public final void setItems(List<T> newItems, boolean notify) {
        items.clear();
        items.addAll(newItems);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public final void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public final void clear(boolean notify) {
        items.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public final void addItem(T item, boolean notify) {
        addItem(items.size(), item, notify);
    }

    public final void addItem(int position, T item, boolean notify) {
        items.add(position, item);
        if (notify) {
            notifyItemInserted(position);
        }
    }

    public final void addItems(List<T> newItems) {
        addItems(items.size(), newItems);
    }

    /**
     * Always notifies, inserting the range at position; e.g. adding 3 items to a list of 5 reports
     * positions 5 to 7.
     */
    private void addItems(int position, List<T> items) {
        this.items.addAll(position, items);
        notifyItemRangeInserted(position, items.size());
    }

    /**
     * Removes the first equal item; an item not in the list gives index -1, and List.remove then
     * throws IndexOutOfBoundsException.
     */
    public final void removeItem(T item, boolean notify) {
        final int position = items.indexOf(item);
        items.remove(position);
        if (notify) {
            notifyItemRemoved(position);
        }
    }
}
