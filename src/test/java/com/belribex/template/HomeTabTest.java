/*
 * Checks the home tab against the catalogue. The category strip must show every category name in
 * catalogue order, and the template list must page through the recommended category. The first
 * page must hold 20 distinct templates, scrolling must load the rest with the first page kept as a
 * prefix, and reloading must replace the list with that first page again. templateIds, which
 * CategoryPageTest also uses, reads the adapter's items and skips footers and empty ids.
 */
package com.belribex.template;

import android.support.v7.widget.RecyclerView;

import com.belribex.templateandroid.activity.MainActivity;
import com.belribex.templateandroid.activity.MainScreen;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void homeListsCategoriesAndPagesOfTheRecommendedCategory() throws Exception {
        Catalogue catalogue = new Catalogue();
        List<String> recommended = catalogue.templateIds(catalogue.recommendedCategoryId());
        MainActivity main = MainScreen.launchWithHome();
        // The names are read without waiting, so launchWithHome must already have the categories
        // loaded.
        CategoryAdapter categories = (CategoryAdapter) ((RecyclerView) main.findViewById(R.id.f9)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getItemCount(); i++) {
            names.add(categories.getItem(i).getCategoryName());
        }
        assertEquals(catalogue.categoryNames(), names);

        final RecyclerView list = main.findViewById(R.id.ff);
        final TemplateListAdapter templates = (TemplateListAdapter) list.getAdapter();
        List<String> firstPage = templateIds(templates);
        assertEquals(20, firstPage.size());
        assertEquals(20, new HashSet<>(firstPage).size());

        // Each poll scrolls by a full list height, which brings the end of the list into view so
        // that the next page is requested.
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.scrollBy(0, list.getHeight());
                return templateIds(templates).size() > 20;
            }
        });
        List<String> twoPages = templateIds(templates);
        // After one extra page the list must hold every recommended template, so the catalogue's
        // recommended category needs more than 20 templates.
        assertEquals(recommended.size(), twoPages.size());
        assertEquals(new HashSet<>(recommended), new HashSet<>(twoPages));
        assertEquals(firstPage, twoPages.subList(0, 20));

        TemplateListFragment rec = (TemplateListFragment) main.getSupportFragmentManager()
                .findFragmentByTag(HomeFragment.class.getName()).getChildFragmentManager()
                .findFragmentByTag(TemplateListFragment.class.getName());
        // Reloading must reset the list to the first 20 templates rather than append a repeated
        // page.
        rec.loadData();
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return templateIds(templates).size() == 20;
            }
        });
        assertEquals(firstPage, templateIds(templates));
    }

    static List<String> templateIds(TemplateListAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (TemplateBean bean : adapter.items) {
            // Footer rows and beans with an empty id are skipped, so only non-empty template ids
            // are counted.
            if (!bean.isFooter() && !bean.getTemplateId().isEmpty()) {
                ids.add(bean.getTemplateId());
            }
        }
        return ids;
    }
}
