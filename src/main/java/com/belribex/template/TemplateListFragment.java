/*
 * Shows one category's templates in a two-column staggered grid with pull-to-refresh and paged
 * load-more. A list can start from preloaded templates kept in its arguments; otherwise six empty
 * placeholder items are shown, and needLoadData treats them as a sign that a network load is still
 * needed. loadData fetches one page per call into the adapter, with page tracking the next page to
 * request and a footer item marking the end. Tapping a template first asks the server for its
 * status, and only an enabled one is reported to TemplateSelectListener; a disabled one shows a
 * tip and reloads the list.
 */
package com.belribex.template;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.videoapp.kuaidou.R;
import com.belribex.commons.refresh.RefreshLayout;
import com.belribex.templateandroid.entity.HomeBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.TemplateStatusBean;

import java.util.ArrayList;
import java.util.List;

public class TemplateListFragment extends BaseListFragment {
	private RefreshLayout refreshLayout;
	private TemplateListAdapter adapter;
	private StaggeredGridLayoutManager layoutManager;
	private String categoryId;
	private boolean fromHomeData;
	/**
	 * Next page to request: 1 before any data, 2 after preloaded data, and raised by one after
	 * each non-empty response.
	 */
	private int page = 1;
	public TemplateSelectListener listener;

	public TemplateListFragment() {
	}

	public static TemplateListFragment newInstance(String categoryId) {
		final TemplateListFragment fragment = new TemplateListFragment();
		final Bundle args = new Bundle();
		args.putString("bundleKeyCategoryId", categoryId);
		args.putBoolean("bundleKeyFromHomeData", false);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Like newInstance, but marks the list as fed from home data and stores the templates so
	 * bindHomeData shows them without a request.
	 */
	public static TemplateListFragment newPreloadInstance(final String categoryId, final ArrayList<TemplateBean> templateList) {
		final TemplateListFragment fragment = new TemplateListFragment();
		final Bundle args = new Bundle();
		args.putString("bundleKeyCategoryId", categoryId);
		args.putBoolean("bundleKeyFromHomeData", true);
		args.putParcelableArrayList("bundleKeyPreloadData", templateList);
		fragment.setArguments(args);
		return fragment;
	}

	public void updateHomeData(final HomeBean homeData) {
		if (this.arguments != null) {
			// Updates the arguments too, so a recreated view binds the new recommendation list
			// instead of the old one.
			this.arguments.putString("bundleKeyCategoryId", homeData.getRecList().getCategoryId());
			this.arguments.putParcelableArrayList("bundleKeyPreloadData", (ArrayList<? extends Parcelable>) homeData.getRecList().getTemplateList());
			bindHomeData(homeData);
		}
	}

	/**
	 * Matches by template id, so every item with the same id gets the new collect flag; only the
	 * bean fields change here.
	 */
	public void updateTemplateStatus(final TemplateBean data) {
		if (adapter == null)
			return;
		if (adapter.items.size() <= 0)
			return;
		for (TemplateBean bean : adapter.items) {
			if (data.getTemplateId().equals(bean.getTemplateId())) {
				bean.setIsCollect(data.getIsCollect());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.ba, container, false);
		initViews(view);
		// Runs after initViews, which creates the adapter and refresh layout that bindHomeData
		// fills.
		bindHomeData(null);
		return view;
	}

	@Override
	protected void initViews(View view) {
		if (this.arguments == null)
			return;
		this.categoryId = this.arguments.getString("bundleKeyCategoryId");
		this.fromHomeData = this.arguments.getBoolean("bundleKeyFromHomeData");
		this.setupRecyclerView(view);
		this.refreshLayout = (RefreshLayout) view.findViewById(R.id.f1);
		// Load-more stays off until real data is bound or loaded.
		this.refreshLayout.setLoadMoreEnabled(false);
		this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(true);
			}
		});
		this.refreshLayout.setOnLoadMoreListener(new RefreshLayout.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (!TextUtils.isEmpty(categoryId))
					loadData(false);
			}
		});
	}

	@Override
	public void loadData() {
		this.loadData(true);
	}

	@Override
	public boolean needLoadData() {
		// True when the list is empty or its first item is a placeholder with an empty id, as
		// bindHomeData creates.
		return this.adapter.items.size() <= 0 || TextUtils.isEmpty(this.adapter.getItem(0).getTemplateId());
	}

	@Override
	public void onLoadError() {
		final Activity act = getHostActivity();
		if (act == null || act.isFinishing())
			return;
		showToast(R.string.cn);
	}

	@Override
	protected void preloadVisibleItems(boolean normal, boolean big) {
		if (!normal && !big)
			return;
		if (adapter == null || layoutManager == null)
			return;
		if (adapter.items.size() <= 0)
			return;
		// The staggered grid reports one position per span, and a span with no visible item
		// reports -1.
		final int[] startPositions = layoutManager.findFirstVisibleItemPositions(null);
		final int[] endPositions = layoutManager.findLastVisibleItemPositions(null);
		if (startPositions.length > 0 && endPositions.length > 0) {
			// smallest first and largest last visible position over all spans
			int start = -1;
			for (final int position : startPositions) {
				if (start < 0) {
					start = position;
				} else {
					start = Math.min(start, position);
				}
			}
			int end = -1;
			for (final int position : endPositions) {
				if (end < 0) {
					end = position;
				} else {
					end = Math.max(end, position);
				}
			}
			// Clamps to the list bounds; e.g. starts {4, 3} and ends {9, 10} with 8 items give
			// start 3, end 7 and count 5.
			start = Math.max(start, 0);
			end = Math.min(end, this.adapter.items.size() - 1);
			final int count = end - start + 1;
			if (count > 0) {
				try {
					this.adapter.preloadItems(start, count);
				} catch (Exception ignored) {
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the base class load when the list still holds only placeholders.
		reloadIfNeeded();
	}

	private void bindHomeData(HomeBean homeData) {
		if (this.arguments == null)
			return;
		List<TemplateBean> templateList = null;
		if (homeData != null) {
			// Explicit home data takes priority over what the arguments hold.
			templateList = (ArrayList<TemplateBean>) homeData.getRecList().getTemplateList();
			this.categoryId = homeData.getRecList().getCategoryId();
		} else {
			templateList = this.arguments.getParcelableArrayList("bundleKeyPreloadData");
			this.categoryId = this.arguments.getString("bundleKeyCategoryId");
		}
		if (templateList != null && templateList.size() > 0) {
			this.adapter.setItems(templateList, true);
			// The bound list counts as page 1, so the next load-more asks for page 2.
			this.page = 2;
			this.refreshLayout.setLoadMoreEnabled(true);
			this.refreshLayout.setRefreshing(false);
			this.refreshLayout.setLoading(false);
			return;
		}
		adapter.setLoading(false);
		adapter.items.clear();
		this.refreshLayout.setLoadMoreEnabled(false);
		// empty placeholder cards shown until real data arrives
		for (int i = 0; i < 6; i++) {
			// Each placeholder has an empty id and a 9 by 16 cover size so the grid can lay out a
			// card; taps on it are ignored and needLoadData sees it as unloaded.
			TemplateBean bean = new TemplateBean();
			bean.setTemplateId("");
			bean.setCover("");
			bean.setCoverWidth(9);
			bean.setCoverHeight(16);
			bean.setName("");
			adapter.addItem(bean, false);
		}
		// A single refresh covers the cleared list and all six placeholders.
		adapter.notifyDataSetChanged();
	}

	private void setupRecyclerView(View view) {
		if (this.arguments == null)
			return;
		final RecyclerView rv = (RecyclerView) view.findViewById(R.id.ff);
		rv.setLayoutManager(this.layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		this.adapter = new TemplateListAdapter(this.getContext(), this.fromHomeData);
		this.adapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View itemView, int position) {
				final TemplateBean bean = adapter.getItem(position);
				// Placeholder items have an empty id and do nothing when tapped.
				if (TextUtils.isEmpty(bean.getTemplateId()))
					return;
				// An item already marked "0" is not checked with the server; the tip also reloads
				// the list.
				if (bean.getEnable() != null && bean.getEnable().equals("0")) {
					showDisabledTip();
					return;
				}
				openTemplate(position, bean);
			}
		};
		rv.setAdapter(this.adapter);
		rv.addOnScrollListener(this.preloadScrollListener);
	}

	/**
	 * With reset, loading restarts at page 1 and shows the refresh spinner; otherwise the next
	 * page is appended under the load-more indicator. Without a category id nothing is requested.
	 */
	private void loadData(final boolean reset) {
		if (TextUtils.isEmpty(this.categoryId))
			return;
		if (reset) {
			this.page = 1;
			this.refreshLayout.setRefreshing(true);
		} else {
			this.refreshLayout.setLoading(true);
		}
		BelribexApi.getTemplateList(getHostActivity(), this.getClass().getSimpleName(), this.categoryId, this.page, new NetBeanCallback<NetBean<List<TemplateBean>>>() {
			@Override
			public void onSuccessData(final HttpResponse<NetBean<List<TemplateBean>>> error, final NetBean<List<TemplateBean>> netData) {
				super.onSuccessData(error, netData);
				if (netData == null)
					return;
				final List<TemplateBean> data = netData.getData();
				if (data == null)
					return;
				// An empty page means no more data: the end footer is shown and page is not
				// advanced.
				if (data.size() <= 0) {
					showFooter();
					return;
				}
				// A page with fewer than 20 items is taken as the last one.
				final boolean noMore = data.size() < 20;
				// The footer is removed before adding so new items do not land after it; it is
				// added back below if this was the last page.
				hideFooter();
				if (reset) {
					adapter.setItems(data, true);
				} else {
					adapter.addItems(data);
				}
				// E.g. a reset returning 20 items leaves page at 2 with no footer; a following
				// load returning 7 items appends them, sets page to 3 and shows the footer.
				++page;
				refreshLayout.setLoadMoreEnabled(true);
				if (noMore)
					showFooter();
			}

			@Override
			public void onError(final HttpResponse<NetBean<List<TemplateBean>>> error) {
				super.onError(error);
				final Activity act = getHostActivity();
				if (act == null || act.isFinishing())
					return;
				showToast(R.string.cn);
			}

			@Override
			public void onFinish() {
				// Clears whichever indicator this request turned on, after success or error.
				super.onFinish();
				if (refreshLayout != null) {
					if (reset) {
						refreshLayout.setRefreshing(false);
					} else {
						refreshLayout.setLoading(false);
					}
				}
			}
		});
	}

	private void openTemplate(final int pos, final TemplateBean bean) {
		// The host activity must implement LoadingHost; the loading view shown here stays up until
		// onFinish hides it.
		final Activity act = getHostActivity();
		if (act == null || act.isFinishing())
			return;
		((LoadingHost) act).showLoading(true, true);
		RequestParams params = new RequestParams();
		params.put("templateId", bean.getTemplateId());
		BelribexApi.getTemplateStatus(act, this.getClass().getSimpleName(), params, new NetBeanCallback<NetBean<TemplateStatusBean>>() {
			@Override
			public void onData(NetBean<TemplateStatusBean> netData) {
				super.onData(netData);
				final TemplateStatusBean data = netData.getData();
				if (data == null)
					return;
				final String enable = data.getEnable();
				if (enable == null)
					return;
				// Only "1" lets the template through; any other non-null value shows the disabled
				// tip and reloads, and a missing status does nothing.
				if (enable.equals("1")) {
					notifyTemplateSelected(bean);
					return;
				}
				showDisabledTip();
				return;
			}

			@Override
			public void onError(final HttpResponse<NetBean<TemplateStatusBean>> error) {
				super.onError(error);
				showToast(R.string.cn);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				final Activity act = getHostActivity();
				if (act == null || act.isFinishing())
					return;
				((LoadingHost) act).hideLoading();
			}
		});
	}

	private void showDisabledTip() {
		this.showToast(R.string.da);
		this.loadData(true);
	}

	private void notifyTemplateSelected(final TemplateBean bean) {
		if (this.listener != null)
			this.listener.onTemplateSelected(bean);
	}

	/**
	 * Adds a footer item at the end unless the last item is a placeholder with an empty id or
	 * already a footer; an empty list gets the footer alone.
	 */
	private void showFooter() {
		final int count = this.adapter.items.size();
		if (count > 0) {
			final TemplateBean last = this.adapter.getItem(count - 1);
			if (last != null) {
				if (TextUtils.isEmpty(last.getTemplateId()))
					return;
				if (last.isFooter())
					return;
			}
		}
		final TemplateBean footer = new TemplateBean();
		footer.setFooter(true);
		this.adapter.addItem(footer, true);
	}

	/**
	 * Removes the footer only when it is the last item.
	 */
	private void hideFooter() {
		final int count = this.adapter.items.size();
		if (count <= 0)
			return;
		final TemplateBean last = this.adapter.getItem(count - 1);
		if (last == null)
			return;
		if (last.isFooter())
			this.adapter.removeItem(last, false);
	}

	public interface TemplateSelectListener {
		void onTemplateSelected(TemplateBean bean);
	}
}
