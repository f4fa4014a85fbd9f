/*
 * Hosts the home screen: a horizontal row of template categories and a child TemplateListFragment
 * of recommended templates, both fed from one HomeBean kept in the arguments under
 * bundleKeyHomeData. onCreateView wires the views, then bindCategories reads the bean and fills
 * the category adapter, using six blank placeholders while no bean exists. It then makes sure the
 * child list is added and shown. setHomeData rewrites the argument, repeats that path and hands
 * the bean to the child. Clicks on the more button, a category or a recommended template are
 * forwarded to HomeListener.
 */
package com.belribex.template;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.HomeBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.TemplateCategoryBean;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment
        extends BaseFragment2 {
    private TemplateListFragment recFragment;
    private CategoryAdapter categoryAdapter;
    private HomeBean homeBean;

    public static HomeFragment newInstance(HomeBean homeBean) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putSerializable("bundleKeyHomeData", homeBean);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Receives user actions; each forwarding site checks it for null, so clicks are dropped while
     * it is unset.
     */
    public HomeListener listener;


    public final void setHomeData(HomeBean newHomeBean) {
        if (getArguments() != null) {
            getArguments().putSerializable("bundleKeyHomeData", newHomeBean);
            bindCategories(newHomeBean);
            // bindCategories has just run ensureRecFragment, so the child exists here and this
            // call passes the new bean through updateHomeData.
            updateRecFragment(newHomeBean);
        }
    }


    public final void refreshTemplate(TemplateBean template) {
        if (recFragment == null) {
            return;
        }
        recFragment.updateTemplateStatus(template);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.b4, container, false);
        initViews(view);
        bindCategories(null);
        return view;
    }

    @Override
    protected final void initViews(View view) {
        view.findViewById(R.id.jg).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (v.getId() == R.id.jg) {
                    if (listener != null) {
                        listener.onMoreClicked();
                    }
                }
            }
        });

        initCategoryList(view);
        // Reattaches the template listener to a child restored by the fragment manager under its
        // class-name tag, before bindCategories could create a new one.
        bindRecListener();
    }

    @Override
    protected final void refreshData() {
        bindCategories(null);
    }


    private void bindCategories(HomeBean newHomeBean) {
        if (getArguments() == null) {
            return;
        }

        if (newHomeBean != null) {
            // 1.使用传入的数据
            homeBean = newHomeBean;
        } else {
            // 2.使用arguments中的数据
            homeBean = (HomeBean) getArguments().getSerializable("bundleKeyHomeData");
        }

        if (homeBean == null) {
            // 无数据时填充6个占位分类
            categoryAdapter.clear(false);
            // Placeholders are added without per-item notification and the list is refreshed once
            // afterwards; their empty strings keep the getters from returning null.
            for (int i = 0; i < 6; i++) {
                TemplateCategoryBean newCategory = new TemplateCategoryBean();
                newCategory.setPreview("");
                newCategory.setCategoryName("");
                newCategory.setCategoryId("");
                categoryAdapter.addItem(newCategory, false);
            }
            categoryAdapter.notifyDataSetChanged();
        } else {
            List<TemplateCategoryBean> categories = homeBean.getCategoryList();
            categoryAdapter.setItems(categories, true);
        }

        // Runs in both branches, so the recommended list is added even while only placeholders are
        // shown; in that case it is created from a null bean.
        ensureRecFragment();
    }


    private void initCategoryList(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.f9);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        categoryAdapter = new CategoryAdapter(getContext());
        categoryAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (listener != null) {
                    TemplateCategoryBean category = categoryAdapter.getItem(position);
                    listener.onCategoryClicked(position, category);
                }
            }
        };
        recyclerView.setAdapter(categoryAdapter);
    }


    private void addRecFragment(HomeBean homeBean) {
        FragmentManager fm = getChildFragmentManager();

        // The class name serves as the tag, so an instance already registered with the child
        // manager is reused instead of a second one being added.
        String tag = TemplateListFragment.class.getName();
        recFragment = (TemplateListFragment) fm.findFragmentByTag(tag);
        if (recFragment == null) {
            // With no bean, the child starts with an empty category id and a null template list.
            String recCategoryId = homeBean != null ? homeBean.getRecList().getCategoryId() : "";
            List templates = homeBean != null ? homeBean.getRecList().getTemplateList() : null;
            recFragment = TemplateListFragment.newPreloadInstance(recCategoryId, (ArrayList<TemplateBean>) templates);
            fm.beginTransaction().setCustomAnimations(0, 0).add(R.id.c4, recFragment, tag).commit();
            try {
                // Runs the add at once so the child is attached before showFragment is called; if
                // the manager throws IllegalStateException, the committed add is left scheduled.
                fm.executePendingTransactions();
            } catch (IllegalStateException e) {
                // 立即执行事务失败时忽略
            }
        }

        bindRecListener();
    }

    private void bindRecListener() {
        FragmentManager fm = getChildFragmentManager();
        String tag = TemplateListFragment.class.getName();
        TemplateListFragment found = (TemplateListFragment) fm.findFragmentByTag(tag);
        if (found != null) {
            recFragment = found;
        }
        if (recFragment == null) {
            return;
        }

        // Replaces any earlier listener on the child, so selections always route through this
        // fragment's current HomeListener field.
        recFragment.listener = new TemplateListFragment.TemplateSelectListener() {
            @Override
            public void onTemplateSelected(TemplateBean template) {
                if (listener != null) {
                    listener.onTemplateClicked(template);
                }
            }
        };
    }

    /**
     * Only reached from setHomeData; when no child exists yet, it is created with the bean as
     * preload data instead of being updated.
     */
    private void updateRecFragment(HomeBean newHomeBean) {
        if (recFragment == null) {
            addRecFragment(newHomeBean);
        } else {
            recFragment.updateHomeData(newHomeBean);
        }
    }


    /**
     * The child is passed to showFragment every time categories are bound, whether it was just
     * added or already existed.
     */
    private void ensureRecFragment() {
        if (recFragment == null) {
            addRecFragment(homeBean);
        }
        showFragment(recFragment);
    }


    public interface HomeListener {
        /**
         * 点击“更多”
         */
        void onMoreClicked();

        /**
         * 点击分类
         *
         * @param index    index
         * @param category category obj
         */
        void onCategoryClicked(int index, TemplateCategoryBean category);

        /**
         * 点击推荐模板
         *
         * @param template template obj
         */
        void onTemplateClicked(TemplateBean template);
    }
}
