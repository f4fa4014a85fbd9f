/*
 * Tests the template bind screen on a template container built in the test, against a MediaStore
 * served by an in-memory SQLite provider. Helpers write the container under its MD5 into the
 * template directory, build the matching TemplateBean and open the activity, waiting until pages
 * are loaded and loading is false. The tests cover page and layer layout, picking an image into
 * the media slot, zooming, editing text, saving and reopening a draft, and an error dialog that
 * finishes the activity when the container is corrupt, the EGL display is missing or the encoder
 * fails. Several helpers are package-visible static methods.
 */
package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belribex.template.BindFrameAdapter;
import com.belribex.template.ChunkContainerBuilder;
import com.belribex.template.MediaPickFragment;
import com.belribex.template.MessageDialog;
import com.belribex.template.PathUtils;
import com.belribex.template.LayerStickerView;
import com.belribex.template.TemplateExportTest;
import com.belribex.template.TemplateUtils;
import com.belribex.templateandroid.entity.BindFrameData;
import com.belribex.templateandroid.entity.BindLayerData;
import com.belribex.templateandroid.entity.DraftsData;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.testing.StubBackend;
import com.google.gson.Gson;
import com.videoapp.kuaidou.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TemplateBindTest {
    // One media slot shared by two pages (frames 0 and 40), one text slot with a default text.
    private static final String DATA_JSON = ChunkContainerBuilder.demoTemplate(0);
    /**
     * One resource entry: id 3, type 801, named title_text.json; the id equals the second argument
     * of the TEXT_BEAN chunk in demoContainer.
     */
    private static final String RES_INFO = "[{\"id\":3,\"type\":801,\"name\":\"title_text.json\"}]";
    /**
     * The text slot's default settings, with Your title as its text; the bind screen shows this
     * text until the user changes it.
     */
    private static final String TEXT_BEAN = "{\"word\":{\"text\":\"Your title\",\"fontSize\":48,\"textColor\":\"FFFFFF\","
            + "\"textAlignment\":\"1\",\"gradientColors\":[]}}";

    /**
     * The Robolectric application, used as the context for files, intents, permissions and the
     * content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A MediaStore stand-in for the test: one SQLite table per media kind. */
    public static final class MediaProvider extends ContentProvider {
        /**
         * Created in onCreate; queries and inserts made through the resolver reach this database.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so rows last only as long
            // as this provider instance.
            db = SQLiteDatabase.create(null);
            // Both tables get identical columns, so the same row layout serves image and video
            // queries.
            for (String table : new String[]{"images", "video"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT,"
                        + " _data TEXT, date_added INTEGER, mime_type TEXT, duration INTEGER)");
            }
            return true;
        }

        /**
         * Any URI whose path contains video goes to the video table, and every other path goes to
         * images; for example /external/images/media goes to images.
         */
        private static String table(Uri uri) {
            return uri.getPath().contains("video") ? "video" : "images";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Passes projection, selection and sort order through unchanged, with no grouping or
            // having clause.
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given URI with the new row id appended; a failed insert gives -1, which
            // is appended the same way.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registers the provider under the authority media, which MediaStore content URIs use, so
        // the picker's queries reach the tables above.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Both storage permissions are granted so the picker and file access run without a
        // permission request.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * The container is stored under its own MD5 hex as the file name, and the bean's wfMd5 carries
     * the same value so the activity can find it.
     */
    static TemplateBean writeTemplate(Context app, byte[] container) throws IOException {
        String md5 = ChunkContainerBuilder.md5Hex(container);
        File file = new File(PathUtils.getTemplateDir(app), md5);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(container);
        }
        // frames 0 and 40 match the two pages of DATA_JSON, which is why each opened template
        // shows two pages.
        return new Gson().fromJson("{\"templateId\":\"7\",\"name\":\"demo\",\"wfMd5\":\"" + md5
                + "\",\"frames\":[\"0\",\"40\"]}", TemplateBean.class);
    }

    private static byte[] demoContainer() {
        // Builds three chunks: the data JSON XOR-ed with a 16-byte ASCII key, then the resource
        // list and the text bean stored as given.
        return new ChunkContainerBuilder()
                .addXor(5, 1, DATA_JSON.getBytes(StandardCharsets.UTF_8), "0123456789abcdef".getBytes(StandardCharsets.US_ASCII))
                .add(7, 2, RES_INFO.getBytes(StandardCharsets.UTF_8))
                .add(8, 3, TEXT_BEAN.getBytes(StandardCharsets.UTF_8))
                .build();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        StubBackend.waitFor(60, condition);
    }

    static TemplateBindActivity open(Intent intent) throws Exception {
        // setup runs the whole lifecycle to resumed, but pages load asynchronously, so the call
        // returns only once the page list is filled and loading is false.
        final TemplateBindActivity activity = Robolectric.buildActivity(TemplateBindActivity.class, intent).setup().get();
        final RecyclerView pages = activity.findViewById(R.id.fb);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.getAdapter().getItemCount() > 0 && !activity.loading;
            }
        });
        return activity;
    }

    static Intent templateIntent(Context context, TemplateBean bean) {
        // The cast picks the Parcelable overload of putExtra, which is how the activity reads the
        // bean back.
        return new Intent(context, TemplateBindActivity.class).putExtra("bundleKeyTemplate", (android.os.Parcelable) bean);
    }

    static List<BindFrameData> pages(TemplateBindActivity activity) {
        RecyclerView pages = activity.findViewById(R.id.fb);
        // Reads the adapter's item list directly, so tests see the same layer objects the activity
        // edits.
        return ((BindFrameAdapter) pages.getAdapter()).items;
    }

    /** Taps the layer's view on the first page by a touch down and up at its centre. */
    private static void tapLayer(TemplateBindActivity activity, String layerName) {
        RecyclerView pages = activity.findViewById(R.id.fb);
        ViewGroup layers = pages.getChildAt(0).findViewById(R.id.bd);
        for (int i = 0; i < layers.getChildCount(); i++) {
            LayerStickerView view = (LayerStickerView) layers.getChildAt(i);
            // Layers are matched by the name in each view's BindLayerData tag; the first match
            // gets the tap.
            if (!((BindLayerData) view.getTag()).getLayerName().equals(layerName)) {
                continue;
            }
            view.containsPoint(0, 0);
            float[] p = view.getPoints();
            // Averages the four corners read from getPoints as x,y pairs; corners (0,0), (100,0),
            // (100,50), (0,50) give the centre (50,25).
            float x = (p[0] + p[2] + p[4] + p[6]) / 4;
            float y = (p[1] + p[3] + p[5] + p[7]) / 4;
            long t = SystemClock.uptimeMillis();
            // Down and up at the same point 50 ms apart make a tap, with no move in between.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        // Fails the test when no view on the first page carries that layer name.
        throw new AssertionError("no layer " + layerName);
    }

    private static List<String> layerNames(BindFrameData page) {
        List<String> names = new ArrayList<>();
        for (BindLayerData layer : page.getLayerList()) {
            names.add(layer.getLayerName());
        }
        return names;
    }

    @Test
    public void templateOpensWithItsPagesAndLayers() throws Exception {
        TemplateBindActivity activity = open(templateIntent(app, writeTemplate(app, demoContainer())));

        List<BindFrameData> pages = pages(activity);
        // Two pages, one per frame in the bean, each holding the shared media layer and the text
        // layer.
        assertEquals(2, pages.size());
        for (BindFrameData page : pages) {
            assertEquals(2, page.getLayerList().size());
            assertTrue(layerNames(page).contains("photo_image"));
            assertTrue(layerNames(page).contains("title_text"));
        }
        RecyclerView pageList = activity.findViewById(R.id.fb);
        ViewGroup layerViews = pageList.getChildAt(0).findViewById(R.id.bd);
        // Only the first page's view is checked: its layer container must hold one view per layer.
        assertEquals(2, layerViews.getChildCount());
        RecyclerView thumbs = activity.findViewById(R.id.fh);
        // The thumbnail list has one entry per page.
        assertEquals(2, thumbs.getAdapter().getItemCount());

        // back asks before leaving
        activity.onBackPressed();
        // Back opens a MessageDialog and does not finish the activity on its own.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void pickedImageFillsEveryLayerWithItsKeyAndDraftRestoresMediaAndText() throws Exception {
        // Writes a real 60 by 80 PNG so the image the picker selects exists on disk.
        File image = new File(app.getExternalFilesDir(null), "IMG_1.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.BUCKET_ID, "b1");
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
        row.put(MediaStore.Images.Media.DATE_ADDED, 1000L);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The insert URI's path has no video in it, so the row lands in the images table, and the
        // picker later finds exactly one item.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        final TemplateBindActivity activity = open(templateIntent(app, writeTemplate(app, demoContainer())));

        // media layer tap -> picker, pick the image, confirm
        tapLayer(activity, "photo_image");
        final MediaPickFragment picker = (MediaPickFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MediaPickFragment.class.getName());
        assertNotNull(picker);
        final RecyclerView grid = picker.getView().findViewById(R.id.fc);
        // Waits for both the adapter count and a laid-out child, so getChildAt(0) below returns a
        // view that can be clicked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1;
            }
        });
        grid.getChildAt(0).performClick();
        // Clicking i1 in the picker confirms the selection; filling the layers is asynchronous,
        // hence the wait on loading.
        picker.getView().findViewById(R.id.i1).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.loading;
            }
        });
        // Every layer whose bind key is image_0 gets the picked path on every page, and every
        // other layer, including the text layer, stays without a path.
        for (BindFrameData page : pages(activity)) {
            for (BindLayerData layer : page.getLayerList()) {
                if ("image_0".equals(TemplateUtils.getBindKey(layer))) {
                    assertEquals(image.getAbsolutePath(), layer.getResPath());
                } else {
                    assertNull(layer.getResPath());
                }
            }
        }

        // a filled media layer tap -> zoom popup; zooming in scales that layer on every page
        float scaleBefore = pages(activity).get(1).getLayerList().get(0).getUserTransform().getScaleX();
        // Tapping a layer that already has media opens a popup instead of the picker.
        tapLayer(activity, "photo_image");
        // The window manager shadow lists views added as windows; the popup is the last one.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> popups = windowManager.getViews();
        popups.get(popups.size() - 1).findViewById(R.id.ic).performClick();
        for (BindFrameData page : pages(activity)) {
            for (BindLayerData layer : page.getLayerList()) {
                if ("photo_image".equals(layer.getLayerName())) {
                    // Zooming once multiplies the scale by 1.1 on every page, so 1.0 becomes 1.1
                    // within 0.001.
                    assertEquals(scaleBefore * 1.1f, layer.getUserTransform().getScaleX(), 0.001f);
                }
            }
        }
        activity.onBackPressed();

        // text layer tap -> input dialog, confirm a new text
        tapLayer(activity, "title_text");
        // Tapping the text layer shows an input dialog as the latest dialog; bg holds the text and
        // ai confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bg)).setText("Summer 2026");
        dialog.findViewById(R.id.ai).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.loading;
            }
        });

        // save the draft, then reopen it
        activity.findViewById(R.id.iw).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.loading;
            }
        });
        File[] drafts = new File(PathUtils.getDraftsDir(app)).listFiles();
        // Exactly one draft folder exists, and drafts.bin inside it holds the draft that
        // TemplateUtils.loadDrafts reads.
        assertEquals(1, drafts.length);
        String draftPath = new File(drafts[0], "drafts.bin").getAbsolutePath();
        DraftsData saved = TemplateUtils.loadDrafts(draftPath);
        // The entered text is stored in the draft's text map under the layer name title_text.
        assertEquals("Summer 2026", saved.getTextMap().get("title_text"));

        // Reopening by the bundleKeyDraftsPath extra alone, with no template bean, restores the
        // draft.
        TemplateBindActivity reopened = open(new Intent(app, TemplateBindActivity.class)
                .putExtra("bundleKeyDraftsPath", draftPath));
        for (BindFrameData page : pages(reopened)) {
            for (BindLayerData layer : page.getLayerList()) {
                if ("photo_image".equals(layer.getLayerName())) {
                    // the draft keeps its own copy of the image
                    assertEquals(new File(drafts[0], "IMG_1.png").getAbsolutePath(), layer.getResPath());
                }
            }
        }
        tapLayer(reopened, "title_text");
        Dialog reopenedDialog = ShadowDialog.getLatestDialog();
        // The reopened input dialog is prefilled with the saved text, not the default Your title.
        assertEquals("Summer 2026", ((EditText) reopenedDialog.findViewById(R.id.bg)).getText().toString());

        // once the draft's image is gone, every layer that held it opens empty, on each page
        assertTrue(new File(drafts[0], "IMG_1.png").delete());
        TemplateBindActivity broken = open(new Intent(app, TemplateBindActivity.class)
                .putExtra("bundleKeyDraftsPath", draftPath));
        for (BindFrameData page : pages(broken)) {
            for (BindLayerData layer : page.getLayerList()) {
                // A missing image leaves every layer on every page with a null path, including
                // layers that never held it.
                assertNull(layer.getResPath());
            }
        }
    }

    @Test
    public void corruptContainerShowsTheErrorInsteadOfCrashing() throws Exception {
        byte[] corrupt = demoContainer();
        // Zeroing the second byte of the built container makes it unreadable as written, and the
        // activity must answer with the error dialog and no pages.
        corrupt[1] = 0;
        // Built without open because open waits for pages, which never load here.
        TemplateBindActivity activity = Robolectric.buildActivity(TemplateBindActivity.class,
                templateIntent(app, writeTemplate(app, corrupt))).setup().get();
        assertErrorDialogLeaves(activity);
        // After the error the page list stays empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.fb)).getAdapter().getItemCount());
    }

    /** No EGL display: the preview renderer fails before it starts. */
    @Implements(EGL14.class)
    public static class ShadowNoEGL14 extends ShadowEGL14 {
        /**
         * Returns EGL_NO_DISPLAY for any display id, so the preview cannot get a display.
         */
        @Implementation
        protected static EGLDisplay eglGetDisplay(int displayId) {
            return EGL14.EGL_NO_DISPLAY;
        }
    }

    /** Waits for a shown MessageDialog and checks that its one button, the positive one, leaves. */
    private static void assertErrorDialogLeaves(final TemplateBindActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Waits for the dialog to show and for loading to end, so the failing work has
                // fully stopped before the buttons are checked.
                return dialog instanceof MessageDialog && dialog.isShowing() && !activity.loading;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        View positive = dialog.findViewById(R.id.i8);
        assertEquals(View.VISIBLE, positive.getVisibility());
        // The dialog shows only its positive button i8; i_ is gone, so leaving is the only choice
        // offered.
        assertEquals(View.GONE, dialog.findViewById(R.id.i_).getVisibility());
        positive.performClick();
        // Clicking the positive button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowNoEGL14.class)
    public void previewRenderErrorShowsTheErrorInsteadOfWaiting() throws Exception {
        TemplateBindActivity activity = Robolectric.buildActivity(TemplateBindActivity.class,
                templateIntent(app, writeTemplate(app, demoContainer()))).setup().get();
        assertErrorDialogLeaves(activity);
    }

    @Test
    public void exportWhoseEncoderFailsShowsTheErrorOnTheBindScreen() throws Exception {
        TemplateBindActivity activity = open(templateIntent(app, writeTemplate(app, demoContainer())));
        // Called after the screen has loaded and before next is tapped, so only the export is
        // affected.
        TemplateExportTest.failH264Encoder();
        // "next"
        activity.findViewById(R.id.i1).performClick();
        assertErrorDialogLeaves(activity);
        // the progress dialog is gone too
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(!dialog.isShowing());
        }
    }
}
