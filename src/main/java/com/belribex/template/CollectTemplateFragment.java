/*
 * Shows the signed-in user's collected templates in a two-column grid, with pull-to-refresh, paged
 * load-more, and an empty layout when the server reports no collections. loadTemplates pages
 * through the shared page counter: a refresh restarts at page 1 and replaces the list, a load-more
 * appends, and each non-empty reply advances the counter. Tapping a template either offers to
 * remove a disabled one or checks its status on the server before handing it to the
 * CollectListener. A successful removal starts a fresh page-1 load, and list changes report a
 * count to the listener through setViewState.
 */
package com.belribex.template;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.commons.refresh.RefreshLayout;
import com.belribex.templateandroid.entity.CollectTemplateBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.TemplateStatusBean;

import java.util.List;

/**
 * 收藏模板列表页
 */
public final class CollectTemplateFragment extends BaseFragment
{
    private RefreshLayout refreshLayout;
    private ViewGroup emptyLayout;
    private RecyclerView recyclerView;
    private TemplateCoverAdapter adapter;

    /**
     * Next page index to request. It is reset to 1 on refresh and advanced only after a reply that
     * carries templates.
     */
    private int page = 1;

    /**
     * Receives count and selection events. It may be null, and setViewState and selectTemplate
     * skip the call then.
     */
    private CollectListener listener;

    /**
     * 设置收藏状态变化监听器
     */
    public final void setListener(CollectListener listener)
    {
        // When the views already exist, the current item count is reported at once, so a listener
        // attached after loading still learns it. Before onCreateView the adapter is null, and the
        // first report comes from the setViewState(0) call in initRecyclerView.
        this.listener = listener;
        if (this.adapter != null)
        {
            listener.onStateChanged(this.adapter.getItemCount());
        }
    }

    /**
     * 收集状态改变监听
     */
    public interface CollectListener
    {
        /**
         * 收集状态改变时调用
         *
         * @param count 收集数量
         */
        void onStateChanged(int count);
        /**
         * 模板被选中时调用
         *
         * @param template 模板数据
         */
        void onTemplateSelected(TemplateBean template);
    }

    public static CollectTemplateFragment newInstance()
    {
        CollectTemplateFragment fragment = new CollectTemplateFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent)
    {
        // onViewCreated is called directly with the inflated view, so the views, the adapter and
        // the refresh listeners are ready before the view is returned.
        View view = inflater.inflate(R.layout.ay, parent, false);
        onViewCreated(view);

        return view;
    }

    protected final void onViewCreated(View view)
    {
        // The empty layout's image and text are set once here; setViewState only toggles its
        // visibility.
        emptyLayout = (ViewGroup) view.findViewById(R.id.e1);
        ImageView img = (ImageView) emptyLayout.findViewById(R.id.dr);
        TextView text = (TextView) emptyLayout.findViewById(R.id.j9);

        img.setImageResource(R.drawable.g1);
        text.setText(R.string.cg);

        initRecyclerView(view);

        refreshLayout = (RefreshLayout) view.findViewById(R.id.f1);

        // Load-more stays off until the first reply with a template list, so a swipe cannot ask
        // for a later page before page 1 has arrived.
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public final void onRefresh()
            {
                loadTemplates(true);
            }
        });
        refreshLayout.setOnLoadMoreListener(new RefreshLayout.LoadMoreListener()
        {
            @Override
            public final void onLoadMore()
            {
                loadTemplates(false);
            }
        });
    }

    @Override
    public final void loadData()
    {
        loadTemplates(true);
    }

    @Override
    public final boolean needLoadData()
    {
        // Loading is wanted only for a logged-in user whose list is empty. The adapter must
        // already exist, so this only works after onCreateView.
        return (UserSession.isLoggedIn() && adapter.getItemCount() == 0);
    }

    @Override
    protected final void initData()
    {
    }

    @Override
    public final void onRelease()
    {
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        reloadIfNeeded();
    }

    private void initRecyclerView(View view)
    {
        // 滚动列表
        recyclerView = (RecyclerView) view.findViewById(R.id.ff);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // 设置适配器
        adapter = new TemplateCoverAdapter(getContext());
        adapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public final void onItemClick(View view, int position)
            {
                // Templates whose enable value is "0" skip the status request and go straight to
                // the removal prompt. Any other value, including null, is checked on the server
                // first.
                final TemplateBean template = (TemplateBean) CollectTemplateFragment.this.adapter.getItem(position);
                // 模板已禁用，提示取消收藏
                if (template.getEnable() != null && template.getEnable().equals("0"))
                {
                    showDownloadDialog(template);
                    return;
                }

                // 检查模板状态
                checkTemplateStatus(position, template);
            }
        };
        // The grid starts in the empty state, and a count of 0 is reported until data arrives.
        recyclerView.setAdapter(adapter);

        // 初始化列表
        setViewState(0);

    }

    private void setViewState(int count)
    {
        // A count of 0 shows the empty layout and hides the grid; any other value shows the grid.
        emptyLayout.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);

        if (listener != null)
        {
            listener.onStateChanged(count);
        }
    }

    public final void loadTemplates(final boolean isRefresh)
    {
        // Returns quietly when the views have not been created, so no request is sent and page is
        // not reset.
        if (refreshLayout == null)
        {
            return;
        }
        if (adapter == null)
        {
            return;
        }

        if (isRefresh)
        {
            page = 1;
            refreshLayout.setRefreshing(true);
        }
        else
        {
            refreshLayout.setLoading(true);
        }
        // 加载数据
        RequestParams params = new RequestParams();
        // Asks for page `page` with 20 items. Example: a refresh sends index 1, and if it returns
        // templates page becomes 2, so the next load-more sends index 2.
        params.put("index", page);
        params.put("count", 20);
        BelribexApi.getTemplateCollect(getActivity(), this.getClass().getSimpleName(), params,
                new NetBeanCallback<NetBean<CollectTemplateBean>>()
                {
                    @Override
                    public void onData(NetBean<CollectTemplateBean> response)
                    {
                        super.onData(response);
                        // The same guards are checked again when the reply arrives.
                        if (refreshLayout == null)
                        {
                            return;
                        }
                        if (adapter == null)
                        {
                            return;
                        }

                        // 显示数据
                        CollectTemplateBean aTemp = response.getData();
                        // A reply without data or without a list changes nothing: not the items,
                        // the counter, the view state or the load-more switch.
                        if (aTemp == null)
                        {
                            return;
                        }

                        // 获取列表
                        List<TemplateBean> templates = aTemp.getTemplateList();
                        if (templates == null)
                        {
                            return;
                        }

                        // 这里都是收藏的模板，统一设置收藏状态标志
                        for (TemplateBean bean : templates)
                        {
                            bean.setIsCollect(1);
                        }

                        // 添加数据
                        if (isRefresh)
                        {
                            // On refresh, an empty page clears the list and a non-empty one
                            // replaces it. On load-more, an empty page leaves the list untouched.
                            if (templates.size() <= 0)
                            {
                                adapter.clear(true);
                            }
                            else
                            {
                                adapter.setItems(templates, true);
                            }
                        }
                        else
                        {
                            if (templates.size() > 0)
                            {
                                adapter.addItems(templates);
                            }
                        }

                        // The counter moves only on a non-empty page, so after an empty load-more
                        // the same index is requested again next time.
                        if (templates.size() > 0)
                        {
                            page++;
                        }

                        // 开启加载更多事件
                        refreshLayout.setLoadMoreEnabled(true);

                        // The view state follows the server's total collection count, not the size
                        // of this page or of the adapter. For example, an empty load-more with a
                        // total of 25 still keeps the grid shown.
                        setViewState(aTemp.getCollectionTotalNum());
                    }

                    @Override
                    public final void onComplete()
                    {
                        super.onComplete();
                        if (refreshLayout == null)
                        {
                            return;
                        }
                        // Clears the indicator this request turned on at its start, chosen by the
                        // same isRefresh flag.
                        if (isRefresh)
                        {
                            refreshLayout.setRefreshing(false);
                        }
                        else
                        {
                            refreshLayout.setLoading(false);
                        }
                    }
                });
    }

    /**
     * 清空列表并显示空状态
     */
    public final void refresh()
    {
        // Clears the list locally without a request and reports a count of 0. page is left as it
        // was, so a following loadTemplates(false) continues from the old index.
        if (adapter == null)
        {
            return;
        }

        adapter.clear(true);
        setViewState(0);
    }

    /**
     * Asks the server whether the template is still enabled before selecting it. The host activity
     * is cast to LoadingHost here and in onComplete, so it must implement that type.
     */
    private void checkTemplateStatus(final int position, final TemplateBean template)
    {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing())
        {
            return;
        }

        ((LoadingHost)activity).showLoading(true, true);

        RequestParams params = new RequestParams();
        params.put("templateId", template.getTemplateId());
        BelribexApi.getTemplateStatus(activity, this.getClass().getSimpleName(), params,
                new NetBeanCallback<NetBean<TemplateStatusBean>>()
                {
                    @Override
                    public void onData(NetBean<TemplateStatusBean> response)
                    {
                        super.onData(response);
                        TemplateStatusBean status = response.getData();
                        if (status == null)
                        {
                            return;
                        }

                        String statusString = status.getEnable();
                        if (statusString == null)
                        {
                            return;
                        }

                        // Only the exact string "1" selects the template; any other non-null value
                        // opens the removal prompt. A null status or a null enable value does
                        // neither.
                        if (statusString.equals("1"))
                        {
                            selectTemplate(template);
                        }
                        else
                        {
                            showDownloadDialog(template);
                        }
                    }

                    @Override
                    public final void onError(HttpResponse error)
                    {
                        super.onError(error);
                        showToast(R.string.cn);
                    }

                    @Override
                    public final void onComplete()
                    {
                        super.onComplete();
                        // The activity is read again at completion, and the loading indicator is
                        // left alone if the activity is gone or finishing.
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing())
                        {
                            return;
                        }
                        ((LoadingHost)activity).hideLoading();
                    }
                });
    }

    private void selectTemplate(TemplateBean template)
    {
        if (listener != null)
        {
            listener.onTemplateSelected(template);
        }
    }

    private void showDownloadDialog(final TemplateBean template)
    {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
        {
            return;
        }

        final MessageDialog dialog = new MessageDialog(activity);
        dialog.applyLightTheme();
        // The negative button dismisses the dialog and then removes the template from the
        // collection; the positive button only dismisses.
        dialog.setTitleRes(R.string.d_)
                .setMessage(R.string.d7)
                .setNegativeButton(R.string.d8, new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        dialog.dismiss();
                        removeCollect(template);
                    }
                })
                .setPositiveButton(R.string.d6, new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                })
                .applyLightTheme();
        dialog.show();
    }

    private void removeCollect(final TemplateBean template)
    {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing())
        {
            return;
        }

        // A logged-out user gets no request, no loading indicator and no change to the template's
        // collect flag.
        if (!UserSession.isLoggedIn())
        {
            return;
        }

        ((LoadingHost)activity).showLoading(true, true);

        // 设置收藏状态为未收藏
        template.setIsCollect(0);

        // 请求
        RequestParams params = new RequestParams();
        params.put("templateId", template.getTemplateId());
        params.put("optype", "2");
        BelribexApi.collectTemplate(activity, this.getClass().getSimpleName(), params,
                new NetBeanCallback<NetBean<Void[]>>()
                {
                    @Override
                    public void onData(NetBean<Void[]> response)
                    {
                        super.onData(response);
                        showToast(R.string.d9);
                        // After a successful removal, the list is reloaded from page 1, which
                        // replaces the items and updates the count through setViewState.
                        loadTemplates(true);
                    }

                    @Override
                    public final void onError(HttpResponse error)
                    {
                        super.onError(error);
                        showToast(R.string.cn);
                    }

                    @Override
                    public final void onComplete()
                    {
                        super.onComplete();
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing())
                        {
                            return;
                        }
                        ((LoadingHost)activity).hideLoading();
                    }
                });
    }
}
