/*
 * Gives a ViewPager one template list page per category and routes each page's template selection
 * to this adapter's listener. The page callback reads listener at click time, so it may be set or
 * replaced after pages exist. Instantiated pages are also kept in pages by position.
 */
package com.belribex.template;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.TemplateCategoryBean;

import java.util.List;

/**
 * One TemplateListFragment per category; template taps go to the listener.
 */
public class CategoryPagerAdapter extends FragmentPagerAdapter {
    private final List<TemplateCategoryBean> categories;
    public final SparseArray<BaseFragment> pages = new SparseArray<>();
    public CategoryAdapterListener listener;

    public CategoryPagerAdapter(FragmentManager fm, List<TemplateCategoryBean> categories) {
        super(fm);
        this.categories = categories;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its manager holds no fragment for the
        // position; the page is built from that category's id.
        return TemplateListFragment.newInstance(categories.get(position).getCategoryId());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a new fragment from getItem or one the FragmentManager already
        // holds, so the listener is attached here on every call rather than in getItem.
        TemplateListFragment page = (TemplateListFragment) super.instantiateItem(container, position);
        page.listener = new TemplateListFragment.TemplateSelectListener() {
            @Override
            public void onTemplateSelected(TemplateBean bean) {
                if (listener != null) {
                    listener.onTemplateClick(bean);
                }
            }
        };
        // Overwrites any earlier entry for this position; nothing here ever removes entries.
        pages.put(position, page);
        return page;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    public interface CategoryAdapterListener {
        void onTemplateClick(TemplateBean data);
    }
}
