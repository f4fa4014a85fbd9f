/*
 * Shows a swipeable onboarding guide: two information pages built from parallel title, description
 * and image arrays, followed by a final page whose button opens MainActivity and then closes the
 * guide. A row of indicator images tracks the pager, with the selected page's indicator marked
 * selected. initView must run before initData, because the pages and indicators are added to the
 * adapter and layout it creates.
 */
package com.belribex.templateandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.template.ViewPagerAdapter;
import com.belribex.template.LoadingHost;
import com.belribex.template.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends LoadingHost {
    /**
     * These three arrays are indexed together by page number and must each hold as many entries as
     * addPages loops over, which is two.
     */
    private static final int[] titleIds = new int[]{R.string.c2, R.string.c3};
    private static final int[] descriptionIds = new int[]{R.string.c0, R.string.c1};
    private static final int[] imageIds = new int[]{R.drawable.ca, R.drawable.cb};
    private ViewPager viewPager;
    private List<View> pages;
    private ViewPagerAdapter pagerAdapter;
    private LinearLayout indicatorLayout;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, GuideActivity.class));
        applyTransition(activity, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a4);
        initView();
        initData();
    }

    @Override
    protected final void initView() {
        this.viewPager = (ViewPager) findViewById(R.id.ju);
        this.pages = new ArrayList<>();
        this.pagerAdapter = new ViewPagerAdapter(this.pages);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                GuideActivity.this.selectIndicator(position);
            }

            @Override
            public final void onPageScrollStateChanged(int position) {
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        this.indicatorLayout = (LinearLayout) findViewById(R.id.e7);
    }

    @Override
    protected final void initData() {
        addIndicators();
        addPages();
    }

    public void finish() {
        super.finish();
        applyTransition(this, false);
    }

    /**
     * Clears and rebuilds the page list, so a repeated call never duplicates pages; the adapter is
     * told about the change at the end.
     */
    private void addPages() {
        if (this.pages == null) {
            this.pages = new ArrayList<>();
        }
        this.pages.clear();
        for (int i = 0; i < 2; i++) {
            View option = View.inflate(this, R.layout.c1, null);
            this.pages.add(option);
            TextView title = (TextView) option.findViewById(R.id.j_);
            TextView description = (TextView) option.findViewById(R.id.j1);
            ImageView image = (ImageView) option.findViewById(R.id.d2);
            title.setText(getString(titleIds[i]));
            description.setText(getString(descriptionIds[i]));
            image.setImageResource(imageIds[i]);
        }
        // The last page uses a different layout with the button that leaves the guide.
        final View option2 = View.inflate(this, R.layout.c2, null);
        this.pages.add(option2);
        option2.findViewById(R.id.fy).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                MainActivity.start(GuideActivity.this);
                // GuideActivity finishes 200 ms after MainActivity is started, posted on this
                // page's view.
                option2.postDelayed(new Runnable() {
                    public final void run() {
                        GuideActivity.this.finish();
                    }
                }, 200L);
            }
        });
        this.pagerAdapter.notifyDataSetChanged();
    }

    private void addIndicators() {
        // Three indicators match the two information pages plus the final page; the first starts
        // selected to match the pager's initial position.
        for (int i = 0; i < 3; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.at);
            if (i == 0) {
                imageView.setSelected(true);
            }
            // Zero width with weight 1 gives each indicator an equal share of the row; -1 is
            // MATCH_PARENT height. Each side gets a 6 dp margin converted to pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
            params.leftMargin = DensityUtils.dp2px(this, 6.0f);
            params.rightMargin = params.leftMargin;
            this.indicatorLayout.addView(imageView, params);
        }
    }

    private void selectIndicator(int position) {
        int count = this.indicatorLayout.getChildCount();
        // Positions beyond the indicator count are ignored, so the current selection stays as it
        // was.
        if (position < count) {
            for (int i = 0; i < count; i++) {
                ImageView indicatorView = (ImageView) this.indicatorLayout.getChildAt(i);
                if (i == position) {
                    indicatorView.setSelected(true);
                } else {
                    indicatorView.setSelected(false);
                }
            }
        }
    }
}
