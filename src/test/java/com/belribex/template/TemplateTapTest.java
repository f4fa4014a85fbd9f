/*
 * Taps templates in MainActivity's home list against the StubBackend. A usable template must start
 * TemplateDetailActivity carrying the tapped TemplateBean under the extra bundleKeyTemplate. For a
 * template the Catalogue lists as disabled, the test opens its category page and waits for the
 * list. It then marks the local copy usable and taps it, expecting toast da and no activity
 * started.
 */
package com.belribex.template;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.belribex.templateandroid.activity.MainActivity;
import com.belribex.templateandroid.activity.MainScreen;
import com.belribex.templateandroid.activity.TemplateDetailActivity;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplateTapTest {
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void usableTemplateOpensDetail() {
        final MainActivity main = MainScreen.launchWithHome();
        RecyclerView list = main.findViewById(R.id.ff);
        // Read before the tap so that the opened template's id can be compared with it.
        TemplateBean first = ((TemplateListAdapter) list.getAdapter()).getItem(0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity
                // below can still return it.
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TemplateDetailActivity.class.getName(), detail.getComponent().getClassName());
        TemplateBean opened = detail.getParcelableExtra("bundleKeyTemplate");
        assertEquals(first.getTemplateId(), opened.getTemplateId());
    }

    @Test
    public void disabledTemplateShowsTipAndOpensNothing() throws Exception {
        Catalogue catalogue = new Catalogue();
        // Used as a pair below: element 0 is looked up among template ids, element 1 among
        // category ids.
        String[] disabled = catalogue.disabledTemplate();
        final MainActivity main = MainScreen.launchWithHome();
        final TemplateListAdapter templates = CategoryPageTest.openCategoryPage(main, catalogue.categoryIds().indexOf(disabled[1]));
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the page's adapter holds templates, since the position lookup below
                // would give -1 on an empty list.
                return !HomeTabTest.templateIds(templates).isEmpty();
            }
        });
        int position = HomeTabTest.templateIds(templates).indexOf(disabled[0]);
        // The category page's own RecyclerView, reached through the pager adapter's pages at the
        // same category index.
        RecyclerView list = ((CategoryPagerAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.jz))
                .getAdapter()).pages.get(catalogue.categoryIds().indexOf(disabled[1])).getView().findViewById(R.id.ff);
        list.scrollToPosition(position);
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        // the list's copy is stale (says usable), so the backend's status reply decides
        templates.getItem(position).setEnable("1");
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        MainScreen.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(main.getString(R.string.da), ShadowToast.getTextOfLatestToast());
        // Null means the tap queued no activity start.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
