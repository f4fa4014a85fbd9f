/*
 * Binds selectable media files into a single-type recycler grid. Each row shows a thumbnail, an
 * mm:ss duration for videos and a selection marker. Selection is kept in statusMap, keyed by media
 * id, and each entry holds a count and the last position the item was bound at. replaceSelection,
 * increaseSelection, decreaseSelection and clearSelection change the map and call
 * notifyItemChanged so the affected rows re-bind. bindMedia then reads the map, and selectMode
 * decides whether a selected row shows its count or the marker view.
 */
package com.belribex.template;

import android.content.Context;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.media.MediaInfo;
import com.belribex.templateandroid.entity.media.MediaItemStatus;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 媒体选择器适配器代理
 */
public final class MediaSelectDelegate extends BaseRecyclerAdapter<MediaInfo> {
  /**
   * When true, selected rows show their count. When false, they show the view found by R.id.ii
   * instead.
   */
  public boolean selectMode;
  private Context context;
  private SimpleDateFormat durationFormat;
  private int screenWidth;
  /**
   * Keys are media ids, and the map keeps insertion order.
   */
  private LinkedHashMap<Integer, MediaItemStatus> statusMap;

  public MediaSelectDelegate(Context context) {
    super(context);
    this.context = context;
    durationFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
    // Durations are formatted as a UTC time so that milliseconds map straight to minutes and
    // seconds, e.g. 83000 ms gives "01:23". Only minutes and seconds are shown, so 3,661,000 ms
    // gives "01:01".
    durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    screenWidth = display.getWidth();
    statusMap = new LinkedHashMap<Integer, MediaItemStatus>();
  }

  @Override
  public final ItemViewType[] createViewTypes() {
    return new ItemViewType[] { new ItemViewType(0, R.layout.bj) };
  }

  @Override
  public final void bindItem(int position, View itemView, int viewType, MediaInfo data) {
    MediaInfo item = data;
    bindMedia(position, itemView, viewType, item);
  }

  private void bindMedia(int position, View itemView, int viewType, MediaInfo data) {
    if (viewType == 0) {
      SimpleDraweeView dvItem = ViewHolderHelper.get(itemView, R.id.d2);
      ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + data.getPath()));
      builder.setResizeOptions(new ResizeOptions(screenWidth / 3, screenWidth / 3));
      // The postprocessor turns the pixels by the EXIF orientation; Fresco must not turn them again.
      builder.setRotationOptions(RotationOptions.disableRotation());
      builder.setPostprocessor(new ExifRotationProcessor(data.getPath()));
      dvItem.setImageRequest(builder.build());

      TextView tvDuration = ViewHolderHelper.get(itemView, R.id.ib);
      if (data.isVideo()) {
        tvDuration.setText(durationFormat.format(data.getDuration()));
      } else {
        // Cleared for photos because the row may be reused from a video.
        tvDuration.setText("");
      }

      View vVideo = ViewHolderHelper.get(itemView, R.id.ii);
      TextView tvNum = ViewHolderHelper.get(itemView, R.id.ij);

      if (statusMap.containsKey(data.getId())) {
        MediaItemStatus status = statusMap.get(data.getId());
        if (status != null) {
          // Records where the item is bound now, so later notifyItemChanged calls refresh the row
          // it currently occupies.
          status.setPosition(position);
        }
        if (selectMode) {
          vVideo.setVisibility(View.INVISIBLE);
          tvNum.setVisibility(View.VISIBLE);
          if (status != null) {
            tvNum.setText(String.valueOf(status.getCount()));
          }
        } else {
          vVideo.setVisibility(View.VISIBLE);
          tvNum.setVisibility(View.INVISIBLE);
        }
      } else {
        // Items that are not in the map hide both markers, which resets rows reused from selected
        // items.
        vVideo.setVisibility(View.INVISIBLE);
        tvNum.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Leaves exactly one item selected. Every old row is refreshed before the map is cleared,
   * because their positions are lost once the entries are gone.
   */
  public final void replaceSelection(int id, int position) {
    // 刷新之前选中的项
    for (MediaItemStatus status : statusMap.values()) {
      if (status != null) {
        notifyItemChanged(status.getPosition());
      }
    }
    statusMap.clear();
    statusMap.put(id, new MediaItemStatus(position));
    notifyItemChanged(position);
  }

  public final void increaseSelection(int id, int position) {
    MediaItemStatus status = statusMap.get(id);
    if (status == null) {
      // A new entry starts at the count set by the MediaItemStatus constructor, and only repeated
      // calls for the same id add one.
      status = new MediaItemStatus(position);
    } else {
      status.setCount(status.getCount() + 1);
    }
    statusMap.put(id, status);
    notifyItemChanged(position);
  }

  public final void decreaseSelection(int id) {
    if (statusMap.containsKey(id)) {
      // The row of the entry being lowered or removed is among those refreshed, because its
      // position can no longer be found once the entry is gone.
      for (MediaItemStatus status : statusMap.values()) {
        if (status != null) {
          notifyItemChanged(status.getPosition());
        }
      }
      MediaItemStatus status = statusMap.get(id);
      if (status == null) {
        statusMap.remove(id);
      } else {
        int count = status.getCount();
        // A count of 1 drops to 0 and the entry is removed; a count already at 0 or below is
        // removed without going negative.
        if (count > 0) {
          count--;
        }
        if (count <= 0) {
          statusMap.remove(id);
        } else {
          status.setCount(count);
        }
      }
    }
  }

  /**
   * Refreshes each selected row at its recorded position before all entries are forgotten.
   */
  public final void clearSelection() {
    for (MediaItemStatus status : statusMap.values()) {
      if (status != null) {
        notifyItemChanged(status.getPosition());
      }
    }
    statusMap.clear();
  }

  @Override
  public final int getItemViewType(int position) {
    return 0;
  }
}
