/*
 * Drives the template detail screen under Robolectric against the backend that the StubBackend
 * rule starts for each test, with the API's base URL pointed at it. Each test fetches the first
 * template from the backend's list and launches the activity with it as the "bundleKeyTemplate"
 * extra. It then clicks views and checks the activity's result, started intents, toasts or files
 * on disk. Backend callbacks arrive on the main looper, so every wait goes through waitFor, which
 * idles that looper until its condition holds or fails after 10 seconds.
 */
package com.belribex.templateandroid.activity;

import static com.belribex.testing.StubBackend.collectedTemplates;
import static com.belribex.testing.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.belribex.template.BelribexApi;
import com.belribex.template.FileHasher;
import com.belribex.template.NetBeanCallback;
import com.belribex.template.PathUtils;
import com.belribex.template.UserSession;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TemplateDetailTest {
    /**
     * Started before each test and stopped after it; while it runs, the API's base URL system
     * property points at its free port.
     */
    @Rule
    public final StubBackend backend = new StubBackend();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void collectWhileSignedOutSignsInAndTheBackendListsIt() throws Exception {
        // Precondition: the session starts signed out, so the click below has to go through the
        // login dialog.
        assertFalse(UserSession.isLoggedIn());
        final TemplateBean template = firstTemplate();
        // A one-element array lets the anonymous receiver set a flag that this method can still
        // read; waitFor polls it after the login click.
        final boolean[] loginBroadcast = new boolean[1];
        // Registered before the activity is launched, so a login broadcast sent at any point after
        // launch is caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loginBroadcast[0] = true;
            }
        }, new IntentFilter("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED"));
        ActivityController<TemplateDetailActivity> controller = launch(template);
        final TemplateDetailActivity activity = controller.get();

        // While signed out, clicking ct must open a dialog, and clicking d7 inside it starts the
        // sign-in that the broadcast wait observes.
        activity.findViewById(R.id.ct).performClick();
        Dialog loginDialog = ShadowDialog.getLatestDialog();
        assertTrue(loginDialog.isShowing());
        loginDialog.findViewById(R.id.d7).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loginBroadcast[0];
            }
        });
        // Checked only after the broadcast, because sign-in completes asynchronously on the main
        // looper.
        assertTrue(UserSession.isLoggedIn());

        // Cleared on every poll because waitFor calls the callable repeatedly; without this, ids
        // from earlier polls would pile up.
        final List<String> collected = new ArrayList<>();
        // The collect request follows sign-in asynchronously, so the backend's list is fetched
        // again until it contains this template.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                collected.clear();
                for (TemplateBean t : collectedTemplates(context)) {
                    collected.add(t.getTemplateId());
                }
                return collected.contains(template.getTemplateId());
            }
        });

        // The result the activity set is read only after finish(); it must be RESULT_OK with the
        // same template marked collected (isCollect 1).
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TemplateBean result = shadowOf(activity).getResultIntent().getParcelableExtra("bundleKeyTemplate");
        assertEquals(template.getTemplateId(), result.getTemplateId());
        assertEquals(1, result.getIsCollect());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aSquareSampleVideoFitsInsideThePortraitContainer() throws Exception {
        TemplateBean template = firstTemplate();
        // A 720x720 preview video, so its aspect ratio is 1:1.
        template.setPreviewVideoWidth(720);
        template.setPreviewVideoHeight(720);
        TemplateDetailActivity activity = launch(template).get();
        // Runs tasks posted to the main looper so that any sizing queued after layout is applied
        // before the container is measured.
        shadowOf(Looper.getMainLooper()).idle();

        View container = activity.findViewById(R.id.js);
        // The container must be square, like the video, and its left and right edges must stay
        // within its parent's width.
        assertEquals(container.getWidth(), container.getHeight());
        assertTrue(container.getLeft() >= 0 && container.getRight() <= ((View) container.getParent()).getWidth());
    }

    @Test
    public void useDownloadsEveryFileAndOpensTheBindScreen() throws Exception {
        TemplateBean template = firstTemplate();
        final TemplateDetailActivity activity = launch(template).get();

        // Clicking jc starts the download chain. getNextStartedActivity removes the intent from
        // the queue, so it is stored in started[0] for the checks below.
        activity.findViewById(R.id.jc).performClick();
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });

        assertEquals(TemplateBindActivity.class.getName(), started[0].getComponent().getClassName());
        TemplateBean opened = started[0].getParcelableExtra("bundleKeyTemplate");
        assertEquals(template.getTemplateId(), opened.getTemplateId());
        // Each downloaded file is named by its MD5, the workflow file in the template dir and the
        // music in the music dir, and its content must hash to that same value.
        assertEquals(template.getWfMd5(), FileHasher.fileMd5(new File(PathUtils.getTemplateDir(context), template.getWfMd5())));
        assertEquals(template.getMusicMd5(), FileHasher.fileMd5(new File(PathUtils.getMusicDir(context), template.getMusicMd5())));
    }

    @Test
    public void aFileWithAWrongMd5StopsTheChainWithTheErrorShown() throws Exception {
        TemplateBean template = firstTemplate();
        // Overrides the workflow file's expected MD5 from the backend; the chain is then expected
        // to stop at the hash check.
        template.setWfMd5("00000000000000000000000000000000");
        final TemplateDetailActivity activity = launch(template).get();

        activity.findViewById(R.id.jc).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        // The toast must read string cn, and jc's label must change to string er.
        assertEquals(context.getString(R.string.cn), ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.er), ((TextView) activity.findViewById(R.id.jc)).getText().toString());
        // No next screen is started, and neither the workflow file nor the music file is left on
        // disk.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(PathUtils.getTemplateDir(context), template.getWfMd5()).exists());
        assertFalse(new File(PathUtils.getMusicDir(context), template.getMusicMd5()).exists());
    }

    @Test
    public void aMissingFileShowsTheMaterialGoneMessage() throws Exception {
        TemplateBean template = firstTemplate();
        // Points the workflow download at a path on the test server where no file is served.
        template.setWfUrl(backend.server().baseUrl() + "files/missing.wf");
        final TemplateDetailActivity activity = launch(template).get();

        activity.findViewById(R.id.jc).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        // The toast must read string da, and the bind screen must not open.
        assertEquals(context.getString(R.string.da), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareLinkGoesToTheShareSheetAndReportsTheResult() throws Exception {
        TemplateBean template = firstTemplate();
        TemplateDetailActivity activity = launch(template).get();

        // Clicking dc opens a dialog. Clicking dm in that dialog starts a chooser for a result.
        activity.findViewById(R.id.dc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dm).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, and its text must
        // include the template's share URL.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(template.getShareUrl()));

        // Delivers RESULT_OK for the chooser's request, then idles the looper so the toast posted
        // in response has been shown.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.e6), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The cast selects putExtra's Parcelable overload, which matches the getParcelableExtra reads
     * on the receiving side. setup() takes the activity through create, start and resume and makes
     * it visible.
     */
    private ActivityController<TemplateDetailActivity> launch(TemplateBean template) {
        Intent intent = new Intent(context, TemplateDetailActivity.class);
        intent.putExtra("bundleKeyTemplate", (Parcelable) template);
        return Robolectric.buildActivity(TemplateDetailActivity.class, intent).setup();
    }

    /**
     * Requests page 1 of the template list and waits until the callback has added its data. If the
     * backend returns an empty list, waitFor fails with "timed out" after 10 s instead of
     * list.get(0) throwing.
     */
    private TemplateBean firstTemplate() throws Exception {
        final List<TemplateBean> list = new ArrayList<>();
        BelribexApi.getTemplateList(context, "test", "1", 1, new NetBeanCallback<NetBean<List<TemplateBean>>>() {
            @Override
            public void onData(NetBean<List<TemplateBean>> bean) {
                super.onData(bean);
                list.addAll(bean.getData());
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isEmpty();
            }
        });
        return list.get(0);
    }
}
