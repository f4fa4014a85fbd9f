/*
 * Shows a tabbed screen of template categories: a ViewPager with one page per category, and a
 * MagicIndicator tab strip bound to it. The data comes from the HomeBean passed to newInstance or
 * later to updateHomeData. onCreateView builds the views first and then binds the categories,
 * because binding needs the pager and navigator to exist. categoryList backs the tab navigator
 * while the pager adapter is built from the same list, so tabs and pages match after each bind.
 * Back clicks and template clicks from the pages go to the public HomeListener, and updateTemplate
 * pushes a changed template into the pages already created.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.HomeBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.TemplateCategoryBean;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class CategoryHomeFragment extends BaseFragment2 {
	/**
	 * Copy of the current categories that the navigator's getCount and getTitleView read; it is
	 * cleared and refilled on each bind.
	 */
	private List<TemplateCategoryBean> categoryList = new ArrayList<>();
	private ViewPager       viewPager;
	private MagicIndicator  indicator;
	/**
	 * Optional; back and template clicks are dropped while it is null.
	 */
	public  HomeListener    listener;

	public CategoryHomeFragment() {
	}

	/**
	 * The HomeBean is stored in the arguments so that bindCategories can read it back when the
	 * view is created.
	 */
	public static CategoryHomeFragment newInstance(HomeBean homeBean) {
		CategoryHomeFragment fragment = new CategoryHomeFragment();
		Bundle               args     = new Bundle();
		args.putSerializable("bundleKeyHomeBean", homeBean);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Expects onCreateView to have run, since viewPager is only assigned in initViews.
	 */
	public void selectPage(int index) {
		this.viewPager.setCurrentItem(index);
	}

	/**
	 * Returns quietly before the view or adapter exists; otherwise each non-null page is cast to
	 * TemplateListFragment and updates the collect flag of its matching items.
	 */
	public void updateTemplate(TemplateBean data) {
		if (this.viewPager == null)
			return;
		PagerAdapter adapter = this.viewPager.getAdapter();
		if (adapter == null)
			return;
		// propagate the changed template to every page created so far
		final SparseArray<BaseFragment> pages = ((CategoryPagerAdapter) this.viewPager.getAdapter()).pages;
		if (pages == null || pages.size() <= 0)
			return;
		for (int i = 0; i < pages.size(); i++) {
			BaseFragment page = pages.get(i);
			if (page == null)
				continue;
			((TemplateListFragment) page).updateTemplateStatus(data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		final View view = inflater.inflate(R.layout.b_, container, false);
		// initViews must run first, because bindCategories sets the pager adapter and refreshes
		// the indicator's navigator.
		initViews(view);
		bindCategories(null);
		return view;
	}

	@Override
	protected void initViews(View view) {
		view.findViewById(R.id.c8).setBackgroundColor(Color.WHITE);
		((ImageView) view.findViewById(R.id.d4)).setImageResource(R.drawable.ge);
		view.findViewById(R.id.d4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onBackClick();
			}
		});
		((TextView) view.findViewById(R.id.j_)).setText(R.string.cb);
		((TextView) view.findViewById(R.id.j_)).setTextColor(0xFF37373B);
		viewPager = (ViewPager) view.findViewById(R.id.jz);
		// A high limit keeps category pages alive instead of destroyed when swiped away, so their
		// state and updates from updateTemplate remain.
		this.viewPager.setOffscreenPageLimit(100);
		indicator = (MagicIndicator) view.findViewById(R.id.cl);
		final CategoryNavigator navigator = new CategoryNavigator(getHostActivity());
		navigator.setAdjustMode(false);
		navigator.setAdapter(new NavigatorAdapter() {
			@Override
			public int getCount() {
				if (categoryList == null) return 0;
				return categoryList.size();
			}

			@Override
			public TabTitleView getTitleView(final Context context, final int index) {
				final TemplateCategoryBean category = categoryList.get(index);
				final ColoredTitleView     titleView = new ColoredTitleView(context);
				final String               name      = category.getCategoryName();
				titleView.setText(name);
				titleView.setTextSize(14);
				titleView.setNormalColor(0xFFABABBC);
				titleView.setSelectedColor(0xFF7052FF);
				final int padding = DensityUtils.dp2px(context, 18);
				titleView.setPadding(padding, 0, padding, DensityUtils.dp2px(context, 5));
				titleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clamps the tab index to the page count; e.g. index 5 with 3 pages
						// selects item 3. With no adapter the index is used as is.
						final int total = viewPager.getAdapter() != null
								? Math.min(index, viewPager.getAdapter().getCount()) : index;
						viewPager.setCurrentItem(total);
						AnalyticsHelper.onEventWithLabel(getHostActivity(),
								"main_demo_category_click", name);
					}
				});
				return titleView;
			}

			@Override
			public TabIndicator getIndicator(Context context) {
				final LineIndicator indicator = new LineIndicator(context);
				indicator.setIndicatorDrawable(context.getResources().getDrawable(R.drawable.i0));
				indicator.setDrawableWidth(DensityUtils.dp2px(context, 32));
				indicator.setDrawableHeight(DensityUtils.dp2px(context, 4));
				indicator.setMode(2);
				return indicator;
			}
		});
		this.indicator.setNavigator(navigator);
		// Links the tab strip to the pager so swipes move the indicator.
		IndicatorBinder.bind(this.indicator, this.viewPager);
	}

	public void updateHomeData(HomeBean homeData) {
		// Stores the new data in the arguments so a recreated view binds the same categories, then
		// rebinds now; nothing happens when arguments is null.
		if (this.arguments != null) {
			this.arguments.putSerializable("bundleKeyHomeBean", homeData);
			bindCategories(homeData);
		}
	}

	private void bindCategories(HomeBean homeData) {
		// A null homeData means bind from the arguments, as onCreateView does; a non-null value
		// takes priority over them.
		if (this.arguments == null && homeData == null)
			return;
		if (homeData == null) {
			homeData = (HomeBean) this.arguments.getSerializable("bundleKeyHomeBean");
		}
		if (homeData == null)
			return;
		this.categoryList.clear();
		final List<TemplateCategoryBean> bibs = homeData.getCategoryList();
		this.categoryList.addAll(bibs);
		// A new adapter is built on every bind, so pages are recreated for the new category list.
		final CategoryPagerAdapter adapter = new CategoryPagerAdapter(this.getChildFragmentManager(), bibs);
		adapter.listener = new CategoryPagerAdapter.CategoryAdapterListener() {
			@Override
			public void onTemplateClick(TemplateBean data) {
				if (CategoryHomeFragment.this.listener != null)
					CategoryHomeFragment.this.listener.onTemplateClick(data);
			}
		};
		viewPager.setAdapter(adapter);
		// Rebuilds the tabs from the categoryList refilled above.
		indicator.getNavigator().notifyDataSetChanged();
	}

	public interface HomeListener {
		void onBackClick();

		void onTemplateClick(TemplateBean bean);
	}
}
