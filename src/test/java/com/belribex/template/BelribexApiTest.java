/*
 * Exercises BelribexApi and its HTTP helpers against the StubBackend rule. The tests cover
 * template paging and category filtering, login by social token then collecting a template,
 * MD5-checked downloads, uploads served back at the returned URL, error and connection-failure
 * callbacks, and cancelling by tag. Requests are asynchronous, so each test stores what the
 * callbacks deliver in atomic references or arrays and blocks in StubBackend.waitFor until it
 * arrives. The collect test writes a login into UserSession and clears it at its end, so later
 * tests do not run as that user.
 */
package com.belribex.template;

import static com.belribex.testing.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.belribex.templateandroid.entity.CollectTemplateBean;
import com.belribex.templateandroid.entity.FilterCategoryBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.SocialTokenBean;
import com.belribex.templateandroid.entity.StickerBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.YunUploadResult;
import com.belribex.testing.StubBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BelribexApiTest {
    @Rule
    public final StubBackend backend = new StubBackend();
    /**
     * The Robolectric application is passed as the context of every API call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns one page of a category. The callback also asserts that the data is delivered on the
     * main looper.
     */
    private List<TemplateBean> templatePage(String categoryId, int page) throws Exception {
        final AtomicReference<List<TemplateBean>> result = new AtomicReference<>();
        BelribexApi.getTemplateList(context, "test", categoryId, page, new NetBeanCallback<NetBean<List<TemplateBean>>>() {
            @Override
            public void onSuccessData(HttpResponse<NetBean<List<TemplateBean>>> response, NetBean<List<TemplateBean>> bean) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                result.set(bean.getData());
            }
        });
        // If the reply carries null data the reference stays unset, so the wait does not see it as
        // done.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void templateListIsPagedAndFiltered() throws Exception {
        List<TemplateBean> first = templatePage("1", 1);
        List<TemplateBean> second = templatePage("1", 2);
        // Category 1 holds 24 templates, split as 20 then 4, so page 2 starts at t21.
        assertEquals(20, first.size());
        assertEquals(4, second.size());
        assertEquals("t21", second.get(0).getTemplateId());
        // Each templatePage call is a separate request, so both page-1 requests for category 3
        // must agree.
        assertEquals(12, templatePage("3", 1).size());
        assertEquals("t13", templatePage("3", 1).get(0).getTemplateId());
    }

    @Test
    public void collectedTemplateShowsInCollectList() throws Exception {
        final AtomicReference<String> token = new AtomicReference<>();
        BelribexApi.getSocialToken(context, "test", "2", "uid-1", new NetBeanCallback<NetBean<SocialTokenBean>>() {
            @Override
            public void onData(NetBean<SocialTokenBean> bean) {
                token.set(bean.getData().getToken());
            }
        });
        waitFor(() -> token.get() != null);
        // The token returned for uid-1 is saved as the login, so the collect and collect-list
        // requests go out as that user.
        UserSession.saveLogin("2", "uid-1", "Me", "", token.get());

        final boolean[] collected = new boolean[1];
        RequestParams collect = new RequestParams();
        collect.put("templateId", "t07", new boolean[0]);
        collect.put("optype", "1", new boolean[0]);
        BelribexApi.collectTemplate(context, "test", collect, new NetBeanCallback<NetBean<Void[]>>() {
            @Override
            public void onData(NetBean<Void[]> bean) {
                collected[0] = true;
            }
        });
        waitFor(() -> collected[0]);

        final AtomicReference<CollectTemplateBean> list = new AtomicReference<>();
        RequestParams page = new RequestParams();
        page.put("index", 1);
        page.put("count", 20);
        BelribexApi.getTemplateCollect(context, "test", page, new NetBeanCallback<NetBean<CollectTemplateBean>>() {
            @Override
            public void onData(NetBean<CollectTemplateBean> bean) {
                list.set(bean.getData());
            }
        });
        waitFor(() -> list.get() != null);
        // Only the one collected template is counted, and it comes back with isCollect set to 1.
        assertEquals(1, list.get().getCollectionTotalNum());
        assertEquals("t07", list.get().getTemplateList().get(0).getTemplateId());
        assertEquals(1, list.get().getTemplateList().get(0).getIsCollect());
        // Clearing the login keeps later tests from sending this user's token.
        UserSession.saveLogin("", "", "", "", "");
    }

    private List<StickerBean> stickers() throws Exception {
        final AtomicReference<List<StickerBean>> result = new AtomicReference<>();
        BelribexApi.requestStickerList(context, "test", new NetBeanCallback<NetBean<List<StickerBean>>>() {
            @Override
            public void onData(NetBean<List<StickerBean>> bean) {
                result.set(bean.getData());
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void downloadChecksMd5() throws Exception {
        StickerBean sticker = stickers().get(0);
        // Records the thread onFileReady runs on, to show below that it is not the main looper's
        // thread.
        final AtomicReference<Thread> readyThread = new AtomicReference<>();
        final AtomicReference<File> complete = new AtomicReference<>();
        BelribexApi.downloadMaterial(context, sticker, "test", 0, new DownloadListener() {
            @Override
            public void onFileReady(File file) {
                readyThread.set(Thread.currentThread());
            }

            @Override
            public void onComplete(File file) {
                complete.set(file);
            }
        });
        waitFor(() -> complete.get() != null);
        assertNotSame(Looper.getMainLooper().getThread(), readyThread.get());
        // The saved file is named after its expected MD5, and hashing its contents again must give
        // the same value.
        assertEquals(sticker.wfMd5, complete.get().getName());
        assertEquals(sticker.wfMd5, FileHasher.fileMd5(complete.get()));

        StickerBean wrong = stickers().get(1);
        // A digest the file does not have makes the check fail even though the transfer itself
        // succeeded.
        wrong.wfMd5 = "0123456789abcdef0123456789abcdef";
        final AtomicReference<HttpResponse> failure = new AtomicReference<>();
        BelribexApi.downloadFile(context, wrong, "test", 0, new DownloadListener() {
            @Override
            public void onComplete(File file) {
                throw new AssertionError("a file with a wrong MD5 was accepted");
            }

            @Override
            public void onFailure(HttpResponse error) {
                failure.set(error);
            }
        });
        waitFor(() -> failure.get() != null);
        // The failure keeps the transfer's 200 status plus a cause, which shows the MD5 check
        // rejected the file after a good reply.
        assertEquals(200, failure.get().getCode());
        assertNotNull(failure.get().cause);
        // The rejected file must not be left behind under the expected name.
        assertFalse(new File(wrong.getSavePath(context, 0), wrong.wfMd5).exists());
    }

    @Test
    public void uploadServesFileAtReturnedUrl() throws Exception {
        File file = new File(context.getCacheDir(), "cover.jpg");
        Files.write(file.toPath(), "cover bytes".getBytes(StandardCharsets.UTF_8));
        final AtomicReference<HttpResponse<YunUploadResult>> uploaded = new AtomicReference<>();
        final boolean[] finished = new boolean[1];
        // upload returns the URL right away, before the request finishes, so the prefix check can
        // run before the wait.
        String url = UploadUtils.upload(context, file.getPath(), "feedbacktempl/2/photo/cover", new JsonCallback<YunUploadResult>() {
            @Override
            public void onSuccess(HttpResponse<YunUploadResult> response) {
                uploaded.set(response);
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        assertTrue(url.startsWith(backend.server().baseUrl()));
        waitFor(() -> finished[0]);
        assertEquals(200, uploaded.get().getCode());

        final AtomicReference<File> fetched = new AtomicReference<>();
        // Fetching the returned URL through HttpManager shows the server stored the bytes under
        // that path.
        HttpManager.<File>get(url).execute(new FileCallback(context.getCacheDir().getPath(), "fetched") {
            @Override
            public void onSuccess(HttpResponse<File> response) {
                fetched.set(response.body);
            }
        });
        waitFor(() -> fetched.get() != null);
        assertEquals("cover bytes", new String(Files.readAllBytes(fetched.get().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void errorRepliesReachErrorPath() throws Exception {
        StickerBean missing = stickers().get(0);
        missing.wfMd5 = "";
        // wfUrl is private, so reflection is used to point the sticker at a path the server does
        // not have.
        java.lang.reflect.Field url = StickerBean.class.getDeclaredField("wfUrl");
        url.setAccessible(true);
        url.set(missing, backend.server().baseUrl() + "files/no-such-file.wf");
        final AtomicReference<HttpResponse> notFound = new AtomicReference<>();
        BelribexApi.downloadFile(context, missing, "test", 0, new DownloadListener() {
            @Override
            public void onFailure(HttpResponse error) {
                notFound.set(error);
            }
        });
        waitFor(() -> notFound.get() != null);
        // The server's 404 reaches onFailure as the response code.
        assertEquals(404, notFound.get().getCode());

        // Once the server is stopped the next request cannot connect, so it must arrive with no
        // body but a cause, and onComplete must still follow.
        backend.server().stop();
        final List<String> calls = new ArrayList<>();
        BelribexApi.getHome(context, "test", 1, new NetBeanCallback<NetBean<com.belribex.templateandroid.entity.HomeBean>>() {
            @Override
            public void onData(NetBean<com.belribex.templateandroid.entity.HomeBean> bean) {
                calls.add("data");
            }

            @Override
            public void onError(HttpResponse<NetBean<com.belribex.templateandroid.entity.HomeBean>> response) {
                assertNull(response.body);
                assertNotNull(response.cause);
                calls.add("error");
            }

            @Override
            public void onComplete() {
                calls.add("complete");
            }
        });
        waitFor(() -> calls.contains("complete"));
        // The exact list shows onData never ran and that onError came before onComplete.
        assertEquals("[error, complete]", calls.toString());
    }

    @Test
    public void cancelByTagStopsWaitingRequest() throws Exception {
        // The socket accepts a connection but never answers, which keeps the request open. The 10
        // s accept timeout stops the test hanging if no request arrives.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            // Setting this property sends the API calls that follow to the silent socket.
            System.setProperty(BelribexApi.BASE_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            final List<String> calls = new ArrayList<>();
            BelribexApi.getFilter(context, "FilterFragment", new NetBeanCallback<NetBean<List<FilterCategoryBean>>>() {
                @Override
                public void onData(NetBean<List<FilterCategoryBean>> bean) {
                    calls.add("data");
                }

                @Override
                public void onError(HttpResponse<NetBean<List<FilterCategoryBean>>> response) {
                    calls.add("error");
                }

                @Override
                public void onComplete() {
                    calls.add("complete");
                }
            });
            // Cancelling only after the connection is accepted makes sure the request is in
            // flight. The unrelated tag is cancelled first, and no request uses it.
            try (Socket waiting = silent.accept()) {
                HttpManager.getInstance().cancel("other");
                HttpManager.getInstance().cancel("FilterFragment");
                waitFor(() -> calls.contains("complete"));
            }
            // A cancelled request reports an error and then completion, with no data.
            assertEquals("[error, complete]", calls.toString());
        }
    }
}
