/*
 * Tests the collected-templates tab end to end against the stub backend. signIn and collect call
 * BelribexApi directly and block on a one-element flag until their callbacks run. openCollectedTab
 * then starts MainActivity and finds the CollectTemplateFragment among the profile fragment's
 * children. signIn must run first so that the login is saved before the collect requests are sent.
 * The removal is checked three ways: the list shrinks, the tab count follows, and the backend's
 * own record holds only t01.
 */
package com.belribex.template;

import static com.belribex.testing.StubBackend.collectedTemplates;
import static com.belribex.testing.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belribex.templateandroid.activity.MainActivity;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.SocialTokenBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CollectTemplateTest {
    @Rule
    public final StubBackend backend = new StubBackend();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void collectedTemplatesAreListedAndRemovingOneDropsIt() throws Exception {
        signIn();
        collect("t01");
        collect("t24");

        CollectTemplateFragment fragment = openCollectedTab();
        final RecyclerView list = fragment.getView().findViewById(R.id.ff);
        // The list loads asynchronously, so the test waits for both items before clicking.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // Measuring and laying out the list creates its view holders; without this,
        // findViewHolderForAdapterPosition below returns null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);

        // newest first: the disabled t24 comes first; tapping it offers to remove it
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The latest dialog is the one opened by the click above; the test relies on the click on
        // its R.id.i_ view removing the item.
        ShadowDialog.getLatestDialog().findViewById(R.id.i_).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });

        // the tab's count follows
        final TextView count = ((TabLayout) fragment.getParentFragment().getView().findViewById(R.id.h3))
                .getTabAt(1).getCustomView().findViewById(R.id.q);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(count.getText().toString());
            }
        });

        // This reads the backend's state directly, so the removal must have reached the server,
        // not just the adapter.
        List<TemplateBean> left = collectedTemplates(context);
        assertEquals(1, left.size());
        assertEquals("t01", left.get(0).getTemplateId());
    }

    private CollectTemplateFragment openCollectedTab() {
        // The permission is granted before the activity exists, so it is in place for the
        // activity's whole lifecycle.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ir).performClick();
        // Idling the main looper runs the work queued by the click, so the profile fragment can
        // then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName());
        for (Fragment page : profile.getChildFragmentManager().getFragments()) {
            if (page instanceof CollectTemplateFragment) {
                return (CollectTemplateFragment) page;
            }
        }
        throw new AssertionError("no collected-templates tab");
    }

    private void signIn() throws Exception {
        // This is a one-element array because the anonymous callback can only capture effectively
        // final locals; waitFor polls it.
        final boolean[] done = new boolean[1];
        BelribexApi.getSocialToken(context, "test", "3", "test-uid", new NetBeanCallback<NetBean<SocialTokenBean>>() {
            @Override
            public void onData(NetBean<SocialTokenBean> bean) {
                super.onData(bean);
                // Saves the login with the token the backend returned and the same provider "3"
                // and uid as the request.
                UserSession.saveLogin("3", "test-uid", "tester", "", bean.getData().getToken());
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    private void collect(String templateId) throws Exception {
        final boolean[] done = new boolean[1];
        RequestParams params = new RequestParams();
        params.put("templateId", templateId);
        // optype "1" is the value sent to collect; t01 is collected before t24, which makes t24
        // the newest.
        params.put("optype", "1");
        BelribexApi.collectTemplate(context, "test", params, new NetBeanCallback<NetBean<Void>>() {
            @Override
            public void onData(NetBean<Void> bean) {
                super.onData(bean);
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }
}
