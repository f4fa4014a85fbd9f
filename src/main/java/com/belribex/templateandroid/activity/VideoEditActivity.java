/*
 * Lets the user trim each picked media item and returns the trimmed list to the calling fragment.
 * start packs the list into the intent and starts the activity for a result; initData reads it
 * back, resets each item's clip window and builds one ClipPreviewFragment per item inside a
 * ViewPager. A horizontal thumbnail timeline, shown only for more than one item, and the pager
 * keep the adapter's selectedPosition in step, and selecting a page pauses every other editor. On
 * confirm, each editor's clip start and duration are copied into the list entry with the same
 * index, and the list is returned with RESULT_OK.
 */
package com.belribex.templateandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.template.BaseRecyclerAdapter;
import com.belribex.template.MediaThumbAdapter;
import com.belribex.template.LoadingHost;
import com.belribex.template.FragmentTabAdapter;
import com.belribex.template.ClipPreviewFragment;
import com.belribex.template.AnalyticsHelper;
import com.belribex.templateandroid.entity.media.MediaInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoEditActivity extends LoadingHost implements View.OnClickListener {

  public static final String TAG = "VideoEditActivity";

  public static void start(Fragment page, ArrayList<MediaInfo> identifierList) {
    Intent videoEditIntent = new Intent(page.getActivity(), VideoEditActivity.class);
    // The list travels under the "intentExtraMedia" key, the same key initData reads and
    // applyClipEdits writes back.
    videoEditIntent.putParcelableArrayListExtra("intentExtraMedia", identifierList);
    // The picker reads the result under its request code 100.
    page.startActivityForResult(videoEditIntent, 100);
    // finish calls applyTransition with false, so opening and closing both apply it.
    applyTransition(page.getActivity(), true);
  }

  private ArrayList<MediaInfo> mediaList = new ArrayList<>();

  private List<Fragment> editors = new ArrayList<>();
  private RecyclerView recyclerView;
  private MediaThumbAdapter timelineAdapter;
  private View divider;
  private ViewPager viewPager;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ab);
    // initViews must run first, because initData uses the pager, timeline, divider and adapter
    // that it creates.
    initViews();
    initData();
  }

  @Override public void finish() {
    // Overriding finish makes every exit, the close button and confirm alike, apply the closing
    // transition.
    super.finish();
    applyTransition(this, false);
  }

  @Override protected final void initViews() {
    findViewById(R.id.d4).setOnClickListener(this);
    findViewById(R.id.dc).setOnClickListener(this);

    findViewById(R.id.c7).setBackgroundColor(0xff1c1c2a);
    TextView title = (TextView) findViewById(R.id.j_);
    title.setText(R.string.f_);

    initViewPager();
    initTimeline();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.d4:
        finish();
        break;
      case R.id.dc:
        AnalyticsHelper.onEvent(this, "edit_clip_video_success");
        applyClipEdits();
        break;
    }
  }

  @Override protected final void initData() {
    // The list is expected in the intent, since size() is called on it straight away.
    mediaList = getIntent().getParcelableArrayListExtra("intentExtraMedia");
    int size = mediaList.size();
    for (int i = 0; i < size; i++) {
      MediaInfo mediaInfo = mediaList.get(i);
      // Each clip is reset to start at zero, with a duration equal to the media duration times
      // 1000, capped by the layer duration; duration 5000 with layer duration 4,000,000 gives
      // 4,000,000.
      mediaInfo.setClipStartUsec(0);
      mediaInfo.setClipDurationUsec(Math.min(mediaInfo.getDuration() * 1000L, mediaInfo.getLayerDuration()));
    }
    for (MediaInfo mediaInfo : mediaList) {
      ClipPreviewFragment editor = ClipPreviewFragment.newInstance(mediaInfo);
      editors.add(editor);
    }
    viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager(), editors));
    // A single item needs no timeline, so the timeline and its divider are hidden.
    if (size > 1) {
      recyclerView.setVisibility(View.VISIBLE);
      divider.setVisibility(View.VISIBLE);
      timelineAdapter.selectedPosition = 0;
      timelineAdapter.setItems(mediaList, true);
    } else {
      recyclerView.setVisibility(View.GONE);
      divider.setVisibility(View.GONE);
    }
  }

  private void initTimeline() {
    divider = findViewById(R.id.jn);
    recyclerView = (RecyclerView) findViewById(R.id.fh);
    // Orientation 0 is horizontal, so thumbnails sit in one row.
    recyclerView.setLayoutManager(new LinearLayoutManager(this, 0, false));

    timelineAdapter = new MediaThumbAdapter(this);
    timelineAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
          @Override
          public final void onItemClick(View v, int position) {
              final int pos;
              if (viewPager.getAdapter() != null) {
                  // The tapped position is capped at the pager's page count before that page is
                  // selected.
                  pos = Math.min(position, viewPager.getAdapter().getCount());
              } else {
                  pos = position;
              }
              viewPager.setCurrentItem(pos);
              // The old selected item is redrawn before selectedPosition changes and the new one
              // after, so both thumbnails update their highlight.
              VideoEditActivity.this.timelineAdapter.notifyItemChanged(VideoEditActivity.this.timelineAdapter.selectedPosition);
              VideoEditActivity.this.timelineAdapter.selectedPosition = pos;
              VideoEditActivity.this.timelineAdapter.notifyItemChanged(pos);
          }
      };
    recyclerView.setAdapter(timelineAdapter);
  }

  private void initViewPager() {
    viewPager = (ViewPager) findViewById(R.id.k0);
    // Up to three pages on each side stay alive, keeping neighbouring editors' state while
    // swiping.
    viewPager.setOffscreenPageLimit(3);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
          @Override public final void onPageScrollStateChanged(int state) {

          }

          @Override public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

          }

          @Override public final void onPageSelected(int position) {
              // Pause every clip that is not on the selected page
              for (int i = 0; i < editors.size(); i++) {
                  if (position != i) {
                      ClipPreviewFragment editor = (ClipPreviewFragment) editors.get(i);
                      editor.pausePlayback();
                  }
              }
              // Same update as a timeline tap, so swiping also moves the highlight.
              timelineAdapter.notifyItemChanged(timelineAdapter.selectedPosition);
              timelineAdapter.selectedPosition = position;
              timelineAdapter.notifyItemChanged(position);
          }
      });
  }

  private void applyClipEdits() {
    int size = editors.size();
    // Editors and mediaList share indices because initData built one editor per item in list
    // order; a pair with a null on either side is skipped and keeps its reset clip window.
    for (int i = 0; i < size; i++) {
      ClipPreviewFragment editor = (ClipPreviewFragment) editors.get(i);
      MediaInfo mediaInfo = editor.getMediaInfo();
      MediaInfo target = mediaList.get(i);
      if (mediaInfo != null && target != null) {
        target.setClipStartUsec(mediaInfo.getClipStartUsec());
        target.setClipDurationUsec(mediaInfo.getClipDurationUsec());
      }
    }
    Intent data = new Intent();
    // The same list is sent back, now holding the edited clip windows, under the key the caller
    // used to send it.
    data.putParcelableArrayListExtra("intentExtraMedia", mediaList);
    setResult(RESULT_OK, data);
    finish();
  }
}
