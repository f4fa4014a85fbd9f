/*
 * Checks that tapping a category in the home strip opens the category overlay on that page, and
 * that the page lists exactly the catalogue's templates for that category. openCategoryPage drives
 * the UI: it scrolls, taps, finds the overlay fragment by its class-name tag and waits until the
 * pager's page fragment has a view. It then returns the page's list adapter, which the test reads
 * through HomeTabTest.templateIds.
 */
package com.belribex.template;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.belribex.templateandroid.activity.MainActivity;
import com.belribex.templateandroid.activity.MainScreen;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CategoryPageTest {
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void categoryPageListsThatCategorysTemplates() throws Exception {
        Catalogue catalogue = new Catalogue();
        // Index 1 must match the index passed to openCategoryPage, because the strip is expected
        // to follow catalogue order.
        String categoryId = catalogue.categoryIds().get(1);
        MainActivity main = MainScreen.launchWithHome();

        final TemplateListAdapter templates = openCategoryPage(main, 1);
        // The page loads asynchronously, so the test waits for a non-empty list before comparing.
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !HomeTabTest.templateIds(templates).isEmpty();
            }
        });
        List<String> expected = catalogue.templateIds(categoryId);
        List<String> shown = HomeTabTest.templateIds(templates);
        // Sizes are compared before sets so that a duplicated template, which a set would hide,
        // still fails; order is not checked.
        assertEquals(expected.size(), shown.size());
        assertEquals(new HashSet<>(expected), new HashSet<>(shown));
    }

    /** Taps the category in the home strip and returns the list of its page in the overlay. */
    static TemplateListAdapter openCategoryPage(MainActivity main, int index) {
        RecyclerView strip = main.findViewById(R.id.f9);
        strip.scrollToPosition(index);
        // The condition holds at once, so the call only gives waitUntil its pass after the scroll;
        // findViewHolderForAdapterPosition below returns null for an item that is not laid out.
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        strip.findViewHolderForAdapterPosition(index).itemView.performClick();
        CategoryHomeFragment overlay = (CategoryHomeFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CategoryHomeFragment.class.getName());
        assertFalse(overlay.isHidden());
        final ViewPager pager = overlay.getView().findViewById(R.id.jz);
        // The pager must land on the tapped index, not on its first page.
        assertEquals(index, pager.getCurrentItem());
        final CategoryPagerAdapter pages = (CategoryPagerAdapter) pager.getAdapter();
        // Both the page entry and its view may still be missing right after the tap, so the test
        // waits for both.
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.pages.get(pager.getCurrentItem()) != null
                        && pages.pages.get(pager.getCurrentItem()).getView() != null;
            }
        });
        RecyclerView list = pages.pages.get(index).getView().findViewById(R.id.ff);
        return (TemplateListAdapter) list.getAdapter();
    }
}
