/*
 * Lets the user fill a template's replaceable slots with photos, videos and text, then preview the
 * result and save it as a draft or hand it to export. After the first layout, a worker thread runs
 * loadTemplateData. It reads the template container through loadBindResult, parses the config and
 * creates the preview TemplateRenderer. It then builds the pages from a draft or from the
 * template's start frames and decodes any media already bound before calling refreshPreview.
 * Picker callbacks write new media paths into the layers, and refreshResources decodes only the
 * changed ones. bitmapMap and layerDataMap are the preview renderer's own maps, shared with every
 * refresh and passed on to the export renderer.
 */
package com.belribex.templateandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.template.AnalyticsHelper;
import com.belribex.template.AppLogger;
import com.belribex.template.BaseRecyclerAdapter;
import com.belribex.template.BindFrameAdapter;
import com.belribex.template.BitmapDecoder;
import com.belribex.template.ChunkFile;
import com.belribex.template.DensityUtils;
import com.belribex.template.DownloadProgressDialog;
import com.belribex.template.FileUtils;
import com.belribex.template.FrameThumbAdapter;
import com.belribex.template.InputDialog;
import com.belribex.template.KeyedSearchClient;
import com.belribex.template.LayerTexture;
import com.belribex.template.LoadingHost;
import com.belribex.template.MediaPickFragment;
import com.belribex.template.MediaTypeUtils;
import com.belribex.template.MessageDialog;
import com.belribex.template.PathUtils;
import com.belribex.template.PermissionHelper;
import com.belribex.template.RecyclerDecorationBuilder;
import com.belribex.template.RecyclerViewHelper;
import com.belribex.template.SettingsLauncher;
import com.belribex.template.LayerStickerView;
import com.belribex.template.StorageManager2;
import com.belribex.template.TemplateParser;
import com.belribex.template.TemplateRenderer;
import com.belribex.template.TemplateUtils;
import com.belribex.template.TextInputCallback;
import com.belribex.template.TextStickerHelper;
import com.belribex.template.VideoFile;
import com.belribex.templateandroid.custom.RatioTextView;
import com.belribex.templateandroid.entity.BindFrameData;
import com.belribex.templateandroid.entity.BindLayerData;
import com.belribex.templateandroid.entity.DraftsData;
import com.belribex.templateandroid.entity.FontBean;
import com.belribex.templateandroid.entity.ResMapBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.TemplateResInfo;
import com.belribex.templateandroid.entity.Transform;
import com.belribex.templateandroid.entity.media.MediaCartInfo;
import com.belribex.templateandroid.entity.media.MediaInfo;
import com.belribex.templateparser.model.Template;
import com.belribex.templateparser.model.TemplateLayer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Inherits the loading overlay, fragment toggling, toast and transition helpers it calls from
 * LoadingHost. Implements PermissionHelper.PermissionCallbacks so the storage permission result
 * comes back through onPermissionGranted and onPermissionDenied.
 */
public class TemplateBindActivity extends LoadingHost
        implements PermissionHelper.PermissionCallbacks {

    /**
     * Same map object as previewEditor.bitmaps once loading has run. Media bitmaps are keyed by
     * TemplateUtils.getBindKey, while refreshLayerBitmap keys rendered text by layer name.
     */
    private HashMap<String, Bitmap> bitmapMap;
    /**
     * Holds the layers currently bound to a video, keyed by bind key; putting an image on a key
     * removes it here, so a key is in at most one role.
     */
    private HashMap<String, BindLayerData> layerDataMap;
    /**
     * Reads the chunks of the template container; created on first use by whichever of
     * loadTemplateData or startExport runs first.
     */
    private KeyedSearchClient resourceDownloader;
    private DownloadProgressDialog loadingDialog;
    /**
     * Highest export percentage shown so far; updateProgress ignores smaller values and resets
     * this to 0 at 100.
     */
    private int lastProgress = 0;

    /**
     * loadTemplateData reads the bean back from the "bundleKeyTemplate" extra when no draft is
     * found.
     */
    public static void startWithTemplate(Activity context, TemplateBean templateBean) {
        Intent intent = new Intent(context, TemplateBindActivity.class);
        intent.putExtra("bundleKeyTemplate", (Parcelable) templateBean);
        context.startActivity(intent);
        overrideTransition(context, true);
    }

    /**
     * The draft file is always read from "bundleKeyDraftsPath", but initData picks the save
     * target. When fromTemplate is true, it takes soleId, and with an empty soleId the target is
     * null, so the first save creates a new draft folder. Otherwise the draft is overwritten in
     * place.
     */
    public static void startWithDrafts(Activity context, String draftsPath, boolean fromTemplate, String soleId) {
        Intent intent = new Intent(context, TemplateBindActivity.class);
        intent.putExtra("bundleKeyDraftsPath", draftsPath);
        intent.putExtra("bundleKeyDraftsFrom", fromTemplate);
        if (!TextUtils.isEmpty(soleId)) {
            intent.putExtra("bundleKeyDraftsPath2", soleId);
        }
        context.startActivity(intent);
        overrideTransition(context, true);
    }

    /**
     * Replaced by the bean stored in the draft when a draft loads, so later saves and exports use
     * the draft's copy.
     */
    private TemplateBean templateBean;
    /**
     * Parsed template config; null until loadTemplateData succeeds, and computePreviewSize and
     * buildFrameList dereference it.
     */
    private Template template;
    /**
     * Render data from the first load; startExport reuses it when the template has no bind URL.
     */
    private TemplateRenderer.RenderData bindResult;
    private TemplateRenderer previewEditor;
    private TemplateRenderer exportEditor;
    /**
     * When true, video layers show a decoded still frame in the preview. When false,
     * refreshResources rebuilds the whole preview whenever a video is involved.
     */
    private boolean videoPreview = true;
    /**
     * Target of a single media pick; set by onLayerClicked and cleared after onSingleSelected
     * applies it.
     */
    private BindLayerData selectedLayer;
    /**
     * Set when the export finishes so that onResume rebuilds the preview on a worker thread.
     */
    private boolean pendingRefresh = false;
    /**
     * Written from the renderer's error callback and read by refreshPreview's wait loop on another
     * thread, hence volatile.
     */
    private volatile boolean previewFailed;

    private DraftsData draftsData;
    /**
     * Path of the drafts.bin this screen saves to; null until a draft exists, and the first save
     * then fills it in.
     */
    private String draftsPath;

    private TextView titleText;
    private RecyclerView layerRecycler;
    private LinearLayoutManager layerLayoutManager;
    private BindFrameAdapter layerAdapter;
    /**
     * Two-element buffer reused by getLocationOnScreen when placing the popup.
     */
    private int[] windowLocation;
    private WindowManager windowManager;
    /**
     * Non-null exactly while the layer popup window is attached to windowManager.
     */
    private View popupView;
    private RatioTextView ratioTextView;
    private RecyclerView frameRecycler;
    /**
     * One entry per distinct bind key of the type-2 layers, filled by loadTemplateData; an empty
     * list hides the ratio button after refreshPreview.
     */
    private List<MediaCartInfo> mediaCartList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a9);
        // initViews must run first, because initData attaches its layout listener to
        // layerRecycler, which setupLayerList creates.
        initViews();
        initData();
    }

    @Override
    public final void initViews() {
        // One listener serves the toolbar buttons and the ratio button; every branch except the
        // ratio button first closes the layer popup, so it cannot outlive the action.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.f6:
                        hidePopup();
                        break;
                    case R.id.iw:
                        hidePopup();
                        if (templateBean != null) {
                            AnalyticsHelper.onEventWithLabel(TemplateBindActivity.this, "edit_save_draft", templateBean.getName());
                        }
                        // Runs SaveDraftThread behind the loading overlay.
                        saveDraft();
                        break;
                    case R.id.cs:
                        hidePopup();
                        showExitConfirm();
                        break;
                    case R.id.i1:
                        hidePopup();
                        AnalyticsHelper.onEvent(TemplateBindActivity.this, "edit_modify_video");
                        // Stops the preview and renders the final video in the background.
                        startExport();
                        break;
                    case R.id.ie:
                        openMediaForRequirement();
                        break;
                }
            }
        };
        findViewById(R.id.f6).setOnClickListener(onClickListener);
        findViewById(R.id.cs).setOnClickListener(onClickListener);
        findViewById(R.id.iw).setOnClickListener(onClickListener);
        findViewById(R.id.i1).setOnClickListener(onClickListener);

        titleText = (TextView) findViewById(R.id.i6);
        ratioTextView = findViewById(R.id.ie);
        ratioTextView.setOnClickListener(onClickListener);
        RecyclerDecorationBuilder.Builder builder = RecyclerDecorationBuilder.builder();
        // The ratio button gets a 3dp rounded solid background.
        builder.cornerRadius = DensityUtils.dp2px(this, 3.0F);
        builder.solidColor(0xFF333349).applyTo(ratioTextView);

        // bindMediaCallbacks reattaches the picker listener only when the fragment manager already
        // holds a picker; on a fresh start it returns without doing anything.
        setupLayerList();
        setupFrameList();
        bindMediaCallbacks();
    }

    @Override
    public final void initData() {
        mediaCartList = new ArrayList<>();
        windowLocation = new int[2];
        // loadBindResult writes overlays, the background and images into the temp directory, so
        // stale files from an earlier session are removed first.
        PathUtils.deleteDir(PathUtils.getTempDir(this));
        // Stays up until refreshPreview, or the load-error dialog, hides it.
        showLoading(false, false);
        draftsPath = getIntent().getBooleanExtra("bundleKeyDraftsFrom", false)
                ? getIntent().getStringExtra("bundleKeyDraftsPath2")
                : getIntent().getStringExtra("bundleKeyDraftsPath");
        // computePreviewSize reads layerRecycler's width and height, which are zero before layout,
        // so loading waits for the first global layout. The listener removes itself, so loading
        // runs only once. The work goes to a thread because refreshPreview blocks.
        layerRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                layerRecycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadTemplateData();
                    }
                }).start();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the thread starts, so a second onResume does not start
        // another refresh.
        if (pendingRefresh) {
            pendingRefresh = false;
            showLoading(false, false);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    refreshPreview();
                }
            }).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The popup is a separate window added through WindowManager, so it has to be removed
        // explicitly when the activity leaves the foreground.
        hidePopup();
    }

    @Override
    public void finish() {
        // Temp files are dropped on every exit path that goes through finish, including after
        // export.
        PathUtils.deleteDir(PathUtils.getTempDir(this));
        super.finish();
        overrideTransition(this, false);
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost thing first: the popup, then the media picker with its cart
        // cleared, and only then asks whether to leave.
        if (popupView != null) {
            hidePopup();
            return;
        }

        if (isFragmentVisible(mediaFragment)) {
            setMediaPickerVisible(false);
            mediaFragment.clearCarts();
            return;
        }

        showExitConfirm();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper maps the result onto onPermissionGranted or onPermissionDenied.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionGranted() {
        // Runs the check again, which now finds the permission and shows the picker.
        checkStoragePermission();
    }

    @Override
    public final void onPermissionDenied(List<String> perms) {
        // A plain denial does nothing; only a permanent denial offers a dialog that opens the
        // app's settings screen.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            final MessageDialog dialog = new MessageDialog(this, (byte) 0);
            dialog.setTitleRes(R.string.cs)
                    .setMessageRes(R.string.cq)
                    .setPositiveButton(R.string.cr, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            SettingsLauncher.openAppSettings(TemplateBindActivity.this);
                        }
                    })
                    .show();
        }
    }

    private void setupLayerList() {
        layerRecycler = findViewById(R.id.fb);
        // Horizontal layout (orientation 0) with one page per bind frame.
        layerLayoutManager = new LinearLayoutManager(this, 0, false) {
            // Blocks paging while any layer inside a visible page can still scroll back
            @Override
            public boolean canScrollHorizontally() {
                int count = layerRecycler.getChildCount();
                for (int i = 0; i < count; i++) {
                    View itemView = layerRecycler.getChildAt(i);
                    ViewGroup listView = itemView.findViewById(R.id.bd);
                    int childCount = listView.getChildCount();
                    for (int j = 0; j < childCount; j++) {
                        View v = listView.getChildAt(j);
                        if (v.canScrollHorizontally(-1)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        };
        layerRecycler.setLayoutManager(layerLayoutManager);
        // Snaps the pager so that exactly one frame page settles in view.
        final PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(layerRecycler);
        layerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only a settled pager matters: the snapped page becomes the selected thumbnail
                // and the thumbnail strip is centred on it.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }

                View snapView = snapHelper.findSnapView(layerLayoutManager);
                if (snapView == null) {
                    return;
                }

                int snapPosition = layerLayoutManager.getPosition(snapView);
                selectFrame(snapPosition);

                if (frameRecycler.getChildCount() <= 0) {
                    return;
                }
                // The first child's width stands in for every thumbnail's width. The offset is the
                // ratio button's width plus 41dp, the space to the left of the strip's visible
                // area.
                int item1Width = frameRecycler.getChildAt(0).getWidth();
                int offset = ratioTextView.getWidth() + DensityUtils.dp2px(TemplateBindActivity.this, 41);
                RecyclerViewHelper.scrollToPositionCentered(frameRecycler, snapPosition, item1Width, offset);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The popup is placed in screen coordinates, so any scroll would leave it hanging
                // over the wrong spot.
                hidePopup();
            }
        });
        layerRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopup();
                // Returning false lets the RecyclerView keep handling the touch as a scroll.
                return false;
            }
        });

        layerAdapter = new BindFrameAdapter(this);
        // Each transform pushes the layer's new state into the preview renderer and re-renders
        // only the bitmap of the frame that owns the layer. The thumbnail is refreshed only when
        // frameIndex is still inside the strip's items.
        layerAdapter.listener = new BindFrameAdapter.BindFrameListener() {
            @Override
            public void onLayerTransformed(BindLayerData layerData, int frameIndex) {
                hidePopup();
                previewEditor.updateBindLayer(layerData);
                previewEditor.renderFrame(layerData.getParentData().getBitmap(), layerData.getParentData().getStartFrame());
                if (frameAdapter.items.size() <= frameIndex) {
                    return;
                }
                frameAdapter.notifyItemChanged(frameIndex);
            }

            @Override
            public void onLayerReleased(BindLayerData data, LayerStickerView stickerView, int frameIndex) {
                // Releasing a sticker is treated the same as tapping the layer.
                onLayerClicked(data, stickerView, frameIndex);
            }

            @Override
            public void onBlankTouched() {
                hidePopup();
            }
        };
        layerRecycler.setAdapter(layerAdapter);
    }

    private FrameThumbAdapter frameAdapter;

    private void setupFrameList() {
        frameRecycler = findViewById(R.id.fh);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 0, false);
        frameRecycler.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator animator = frameRecycler.getItemAnimator();
        // Disables the change cross-fade, so that the frequent notifyItemChanged calls after
        // renders redraw thumbnails without animation.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        frameRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hidePopup();
                return false;
            }
        });

        frameAdapter = new FrameThumbAdapter(this);
        // A thumbnail tap centres that thumbnail, jumps the pager to the same frame without
        // animation and marks it selected.
        frameAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                hidePopup();

                int offset = ratioTextView.getWidth() + DensityUtils.dp2px(TemplateBindActivity.this, 41);
                RecyclerViewHelper.scrollToPositionCentered(frameRecycler, position, view.getWidth(), offset);
                layerLayoutManager.scrollToPosition(position);

                selectFrame(position);
            }
        };
        frameRecycler.setAdapter(frameAdapter);
    }

    /**
     * Redraws both the old and new selected positions; for example, moving from 2 to 5 notifies 2
     * and then 5, and selecting the same position redraws it twice.
     */
    private void selectFrame(int frameIndex) {
        frameAdapter.notifyItemChanged(frameAdapter.selectedPosition);
        frameAdapter.selectedPosition = frameIndex;
        frameAdapter.notifyItemChanged(frameIndex);
    }

    private MediaPickFragment mediaFragment;

    private void initMediaFragment() {
        String mediaTag = MediaPickFragment.class.getName();
        // The class name is the fragment tag, so an existing picker is reused instead of a second
        // one being added into R.id.c2.
        mediaFragment = (MediaPickFragment) findFragment(mediaTag);
        if (mediaFragment == null) {
            mediaFragment = MediaPickFragment.newInstance();
            addFragment(mediaFragment, R.id.c2, mediaTag);
        }
        // Attaches the listener and hides the new fragment at once.
        bindMediaCallbacks();
    }

    private void bindMediaCallbacks() {
        mediaFragment = (MediaPickFragment) findFragment(MediaPickFragment.class.getName());
        // Without a picker there is nothing to bind; initMediaFragment calls this again after
        // adding one.
        if (mediaFragment == null) {
            return;
        }
        mediaFragment.listener = new MediaPickFragment.MediaPickListener() {
            @Override
            public void onBack() {
                setMediaPickerVisible(false);
                mediaFragment.clearCarts();
            }

            @Override
            public void onSingleSelected(MediaInfo mediaInfo) {
                setMediaPickerVisible(false);
                // A single pick goes only to the layer that was tapped; selectedLayer is then
                // cleared, so a later pick without a tap is ignored by applyMediaToLayer.
                applyMediaToLayer(selectedLayer, mediaInfo);
                selectedLayer = null;
                refreshResources();
            }

            @Override
            public void onFinished() {
                setMediaPickerVisible(false);
                // A finished cart applies every picked item by bind key, and refreshResources then
                // decodes the changed layers.
                applyMediaCartInfos();
                refreshResources();
            }
        };
        // Starts hidden: both animation arguments are zero and the show flag is false.
        toggleFragment(mediaFragment, 0, 0, false);
    }

    private void checkStoragePermission() {
        String[] perms = new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        // If the permission is missing, the request result comes back through onPermissionGranted,
        // which calls this method again to show the picker.
        if (PermissionHelper.hasPermissions(this, perms)) {
            toggleFragment(mediaFragment, R.anim.u, 0, true);
        } else {
            PermissionHelper.requestPermissions(this, getResources().getString(R.string.d0), perms);
        }
    }

    /**
     * Creates the picker lazily, so showing or hiding works even before any picker exists.
     */
    private void setMediaPickerVisible(boolean show) {
        if (mediaFragment == null) {
            initMediaFragment();
        }
        if (show) {
            checkStoragePermission();
        } else {
            toggleFragment(mediaFragment, 0, R.anim.a1, false);
        }
    }

    private void openMediaPicker(int tab, boolean containVideo, List<MediaCartInfo> mediaCartInfos) {
        if (mediaFragment == null) {
            initMediaFragment();
        }
        // The tab and cart are set before the picker is shown, so it opens already configured for
        // the requested slots.
        mediaFragment.switchTab(tab);
        mediaFragment.updateCart(containVideo, mediaCartInfos);
        setMediaPickerVisible(true);
        hidePopup();
    }

    private void onLayerClicked(final BindLayerData layerData, final LayerStickerView stickerView, final int frameIndex) {
        selectedLayer = layerData;

        // Text layers are checked first, so a text layer always opens the text dialog and never
        // the picker. An empty slot goes straight to the picker; a filled slot gets the replace
        // and zoom popup.
        if (layerData.getLayerName().contains(TemplateUtils.TEXT_SUFFIX)) {
            showTextEditDialog(layerData);
        } else if (layerData.getResPath() == null) {
            addMediaForLayer(layerData);
        } else {
            showLayerPopup(layerData, stickerView, frameIndex);
        }
    }

    private void addMediaForLayer(BindLayerData layerData) {
        String layerName = layerData.getLayerName();
        // The tab follows the layer name's suffix, and later checks override earlier ones. A name
        // with both the image and the frame suffix ends at tab 0, and one with both image and
        // video ends at tab 2.
        int tab = 0;
        if (layerName.contains(TemplateUtils.IMAGE_SUFFIX)) {
            tab = 1;
        }
        if (layerName.contains(TemplateUtils.VIDEO_SUFFIX)) {
            tab = 2;
        }
        if (layerName.contains(TemplateUtils.FRAME_SUFFIX)) {
            tab = 0;
        }

        String mediaId = TemplateUtils.getBindKey(layerData);
        // The cart holds this single slot, keyed by its bind key, with the layer duration as the
        // required length; containVideo is false for this path.
        MediaCartInfo mediaCartInfo = new MediaCartInfo(mediaId, tab, layerData.getLayerDuration());
        List<MediaCartInfo> mediaCartList = new ArrayList<>();
        mediaCartList.add(mediaCartInfo);
        openMediaPicker(tab, false, mediaCartList);
    }

    private void showLayerPopup(final BindLayerData layerData, final LayerStickerView stickerView, final int frameIndex) {
        // Any popup already showing is removed first, so at most one popup window exists.
        hidePopup();
        popupView = View.inflate(this, R.layout.bx, null);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iu:
                        addMediaForLayer(layerData);
                        hidePopup();
                        break;
                    case R.id.ic:
                        // Zooms the layer by +0.1 and re-renders its frame as a drag would. The
                        // popup stays open so the button can be pressed repeatedly. The early
                        // return only skips the thumbnail update when frameIndex is out of range.
                        layerAdapter.applyScale(layerData, stickerView, 0.1f);
                        previewEditor.updateBindLayer(layerData);
                        previewEditor.renderFrame(layerData.getParentData().getBitmap(), layerData.getParentData().getStartFrame());
                        if (frameAdapter.items.size() <= frameIndex) {
                            return;
                        }
                        frameAdapter.notifyItemChanged(frameIndex);
                        break;
                    case R.id.iy:
                        layerAdapter.applyScale(layerData, stickerView, -0.1f);
                        previewEditor.updateBindLayer(layerData);
                        previewEditor.renderFrame(layerData.getParentData().getBitmap(), layerData.getParentData().getStartFrame());
                        if (frameAdapter.items.size() <= frameIndex) {
                            return;
                        }
                        frameAdapter.notifyItemChanged(frameIndex);
                        break;
                }
            }
        };

        popupView.findViewById(R.id.iu).setOnClickListener(onClickListener);
        popupView.findViewById(R.id.ic).setOnClickListener(onClickListener);
        popupView.findViewById(R.id.iy).setOnClickListener(onClickListener);

        // Fixed 186 by 62dp window anchored at the top-left, so x and y below are absolute screen
        // offsets.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = DensityUtils.dp2px(this, 186);
        params.height = DensityUtils.dp2px(this, 62);
        // 获取屏幕坐标
        stickerView.getLocationOnScreen(windowLocation);
        // Only three values are read: the first two give the sticker's horizontal extent inside
        // the view, and the third gives the vertical position used for the popup's top.
        float[] points = stickerView.getPoints();
        float stickerViewX = points[0];
        float stickerViewX1 = points[2];
        float stickerViewX2 = points[5];
        float stickerWidth = stickerView.getWidth();
        float stickerHeight = stickerView.getHeight();
        float popupWidth = params.width;    // 弹出菜单宽度
        float popupHeight = params.height;    // 弹出菜单高度
        // 下方代码计算的基本思路，弹出框水平居中在stickerView
        float x = stickerViewX + windowLocation[0] - (popupWidth - (stickerViewX1 - stickerViewX)) / 2;
        if (x + popupWidth > windowLocation[0] + stickerWidth) {
            x = windowLocation[0] + stickerWidth - popupWidth;
        } else if (x < windowLocation[0]) {
            x = windowLocation[0];
        }
        float y = windowLocation[1] + stickerViewX2;
        // Only the bottom is clamped, so a popup that would run past the sticker view's bottom
        // moves up to end at that edge.
        if (y + popupHeight > windowLocation[1] + stickerHeight) {
            y = windowLocation[1] + stickerHeight - popupHeight;
        }

        params.x = (int) x;
        params.y = (int) y;
        // A non-focusable window leaves key events, including Back, to the activity, so
        // onBackPressed can still close the popup.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }

        windowManager.addView(popupView, params);
    }

    private void hidePopup() {
        // Does nothing when no popup is attached, so the many touch, scroll and pause paths can
        // call it freely.
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        if (popupView != null) {
            windowManager.removeView(popupView);
            popupView = null;
        }
    }

    private void showTextEditDialog(final BindLayerData layerData) {
        // The renderer's text sprite is looked up by layer name; a text layer without one ignores
        // the tap.
        TextInputCallback callback = previewEditor.layerSprites.get(layerData.getLayerName());
        if (callback == null) {
            return;
        }

        // The dialog receives the sprite callback itself; the activity only re-renders afterwards,
        // and only when the dialog reports confirmation.
        final InputDialog editText = new InputDialog(this, callback);
        editText.hint = callback.hint;
        editText.setInitialText(callback.text);
        editText.typeface = callback.getPaint().getTypeface();
        editText.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean confirmed = ((InputDialog) dialog).confirmed;
                if (confirmed) {
                    refreshLayerBitmap(layerData);
                }
            }
        });
        editText.show();
    }

    /**
     * Runs on the worker thread started from initData, so UI work here is posted with
     * runOnUiThread.
     */
    private void loadTemplateData() {
        templateBean = getIntent().getParcelableExtra("bundleKeyTemplate");
        // A readable draft overrides the template passed in the intent.
        draftsData = TemplateUtils.loadDrafts(getIntent().getStringExtra("bundleKeyDraftsPath"));
        if (draftsData != null) {
            templateBean = draftsData.getTemplateBean();
        }

        if (resourceDownloader == null) {
            resourceDownloader = new KeyedSearchClient(this);
        }

        // checkUpdate is true, so a template with a bind URL is read from its bind file here.
        bindResult = loadBindResult(templateBean, resourceDownloader, true, null);
        try {
            // A container that could not be read leaves no data chunk.
            if (bindResult.configBytes != null) {
                // IO and runtime parse errors are only printed, and template then stays null.
                template = TemplateParser.parse(new ByteArrayInputStream(bindResult.configBytes));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        // Without a parsed template nothing below can work, so the screen shows the load error and
        // leaves when it is confirmed.
        if (template == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    final MessageDialog dialog = new MessageDialog(TemplateBindActivity.this, (byte) 0);
                    dialog.setMessageRes(R.string.ao)
                            .setPositiveButton(R.string.an, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }
            });

            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sizes the page adapter and the ratio button on the UI thread.
                float[] previewSize = computePreviewSize();
                layerAdapter.availableWidth = (int) previewSize[0];
                layerAdapter.availableHeight = (int) previewSize[1];

                // A landscape or square template gets an 80 by 45dp box with width ratio:1, so
                // 1920x1080 gives 1.78:1. A portrait one gets a 40 by 70dp box with 1:(1/ratio),
                // so 1080x1920 gives 1:1.78.
                final float ratio = (float) template.getWidth() / template.getHeight();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ratioTextView.getLayoutParams();
                if (ratio >= 1) {
                    lp.bottomMargin = DensityUtils.dp2px(TemplateBindActivity.this, 2);
                    ratioTextView.setPadding(0, DensityUtils.dp2px(TemplateBindActivity.this, 4), 0, 0);

                    lp.width = DensityUtils.dp2px(TemplateBindActivity.this, 80);
                    lp.height = DensityUtils.dp2px(TemplateBindActivity.this, 45);

                    ratioTextView.setHeight(1.0F);
                    ratioTextView.setWidth(ratio);
                    ratioTextView.setWidth2Height(true);
                } else {
                    lp.bottomMargin = DensityUtils.dp2px(TemplateBindActivity.this, 4);
                    ratioTextView.setPadding(0, DensityUtils.dp2px(TemplateBindActivity.this, 15), 0, DensityUtils.dp2px(TemplateBindActivity.this, 10));

                    lp.width = DensityUtils.dp2px(TemplateBindActivity.this, 40);
                    lp.height = DensityUtils.dp2px(TemplateBindActivity.this, 70);

                    ratioTextView.setWidth(1.0F);
                    ratioTextView.setHeight(1 / ratio);
                    ratioTextView.setWidth2Height(false);
                }
                layerAdapter.aspectRatio = ratio;
                layerAdapter.contentWidth = template.getWidth();
                layerAdapter.contentHeight = template.getHeight();

                frameAdapter.ratio = ratio;
            }
        });

        // Called on the worker thread, after layout, so the view sizes are already set.
        final float[] previewSize = computePreviewSize();
        previewEditor = new TemplateRenderer(
                this, bindResult, template, 1,
                new TemplateRenderer.RenderListener() {
                    @Override
                    public void onError(int errorCode, final String errorMessage) {
                        // Set right away on the callback thread so refreshPreview's wait loop can
                        // stop before the dialog is even shown. Error code 0 selects one message
                        // and any other code selects the alternative; both end the screen on
                        // confirmation.
                        previewFailed = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                previewEditor.stop(false);

                                AppLogger.reportException(new Throwable("errorCode: " + errorCode + ", errorMessage: " + errorMessage));

                                int resId = errorCode == 0 ? R.string.ao : R.string.ap;
                                final MessageDialog dialog = new MessageDialog(TemplateBindActivity.this, true, true);
                                dialog.setMessageRes(resId)
                                        .setPositiveButton(R.string.an, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onComplete() {
                    }
                },
                videoPreview, true, templateBean, draftsData != null ? draftsData.getTextMap() : null,
                (int) previewSize[0], (int) previewSize[1]);
        // Keeps references to the renderer's own maps, so every later put or remove here changes
        // what the renderer draws.
        bitmapMap = previewEditor.bitmaps;
        layerDataMap = previewEditor.bindLayers;

        // Cleared before filling so that a repeated load does not duplicate entries.
        mediaCartList.clear();

        List<BindFrameData> layerLists = buildFrameList(draftsData, templateBean);
        for (BindFrameData frameData : layerLists) {
            for (BindLayerData layerData : frameData.getLayerList()) {
                // Only type-2 layers are bindable slots; all other layers are skipped for both the
                // cart and decoding.
                if (layerData.getLayerType() != 2) {
                    continue;
                }

                // The required type is 0 unless the name has the image suffix (1) or the video
                // suffix (2); video wins when both appear.
                int type = 0;
                if (layerData.getLayerName().contains(TemplateUtils.IMAGE_SUFFIX)) {
                    type = 1;
                }
                if (layerData.getLayerName().contains(TemplateUtils.VIDEO_SUFFIX)) {
                    type = 2;
                }

                String mediaId = TemplateUtils.getBindKey(layerData);
                MediaCartInfo mediaCartInfo = new MediaCartInfo(mediaId, type, layerData.getLayerDuration());
                // Deduplicated with contains, so MediaCartInfo's equals decides what counts as the
                // same slot; a slot repeated across frames normally appears once.
                if (!mediaCartList.contains(mediaCartInfo)) {
                    mediaCartList.add(mediaCartInfo);
                }

                String resPath = layerData.getResPath();
                // Slots without media, or with a file that no longer exists, are skipped. A
                // skipped slot leaves no decoded bitmap and also skips the frame render that
                // follows.
                if (TextUtils.isEmpty(resPath) || !new File(resPath).exists()) {
                    continue;
                }

                String layerId = TemplateUtils.getBindKey(layerData);
                // Images are decoded downsampled and then copied to a mutable ARGB_8888 bitmap.
                // The copy's real size is stored on the layer, and the key is moved out of the
                // video map.
                if (MediaTypeUtils.isImage(resPath)) {
                    int sampleSize = getVideoSampleSize(resPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    Bitmap src = BitmapDecoder.decode(resPath, options);
                    if (src == null) {
                        continue;
                    }
                    Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
                    if (result == null) {
                        continue;
                    }

                    layerData.setResWidth(result.getWidth());
                    layerData.setResHeight(result.getHeight());
                    bitmapMap.put(layerId, result);
                    layerDataMap.remove(layerId);
                    previewEditor.replaceBitmap(layerId, result, layerData);
                } else if (MediaTypeUtils.isVideo(resPath)) {
                    bitmapMap.remove(layerId);
                    layerDataMap.put(layerId, layerData);
                    if (videoPreview) {
                        try {
                            VideoFile videoFile = new VideoFile(layerData.getResPath());
                            try {
                                Bitmap bitmapPreview = videoFile.getFrameAt(layerData.getClipStartUsec());
                                layerData.setVideoPreviewBitmap(bitmapPreview);
                                layerData.setVideoRotation(videoFile.getInfo().rotation);
                            } finally {
                                videoFile.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        previewEditor.replaceBitmap(layerId, layerData.getVideoPreviewBitmap(), layerData);
                        bitmapMap.put(layerId, layerData.getVideoPreviewBitmap());
                    }
                }
                // Re-renders the owning frame once for every slot that reached this point, not
                // once per frame.
                previewEditor.renderFrame(frameData.getBitmap(), frameData.getStartFrame());
            }
        }

        // Both adapters get the same list object; layerAdapter.items is then the working list that
        // saving, export and the refresh methods walk.
        layerAdapter.setItems(layerLists, false);
        frameAdapter.setItems(layerLists, false);

        // Blocks this worker thread until the renderer is ready, then draws every frame and hides
        // the loading overlay.
        refreshPreview();
    }

    private List<BindFrameData> buildFrameList(DraftsData draftsData, final TemplateBean templateBean) {
        // Draft frames come back without bitmaps or parent links, so each gets a fresh blank
        // bitmap at template size and each layer is relinked to its frame.
        if (draftsData != null) {
            List<BindFrameData> bindFrameDataList = draftsData.getBindFrameList();
            boolean invalid = false;
            for (BindFrameData frameData : bindFrameDataList) {
                frameData.setBitmap(Bitmap.createBitmap(template.getWidth(), template.getHeight(), Bitmap.Config.ARGB_8888));
                for (BindLayerData layerData : frameData.getLayerList()) {
                    layerData.setParentData(frameData);
                    // Every missing resource is cleared, and a single toast reports the problem.
                    String resPath = layerData.getResPath();
                    if (!TextUtils.isEmpty(resPath) && !new File(resPath).exists()) {
                        layerData.setResPath(null);
                        invalid = true;
                    }
                }
            }

            if (invalid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(R.string.eb);
                    }
                });
            }
            return bindFrameDataList;
        }

        // Each start-frame string is parsed as an int; a non-numeric entry throws
        // NumberFormatException out of the load.
        List<String> frames = templateBean.getFrames();
        List<BindFrameData> bindFrameDataList = new ArrayList<>();
        for (String startFrameStr : frames) {
            int startFrame = Integer.parseInt(startFrameStr);
            BindFrameData frameData = new BindFrameData(startFrame, template.getWidth(), template.getHeight());
            List<TemplateLayer> layerList = TemplateUtils.getVisibleLayers(template, startFrame);
            // Text layers are keyed by the index of the layer they belong to
            HashMap<Integer, String> textMap = new HashMap<>();
            for (TemplateLayer layer : layerList) {
                if (layer.getType() == 5) {
                    textMap.put(layer.getParent(), layer.getName());
                }
            }
            for (TemplateLayer layer : layerList) {
                if (layer.getType() == 5) {
                    continue;
                }
                // Layers that are invisible at the start frame are dropped: opacity at or below
                // zero, or a horizontal scale of exactly zero.
                TemplateUtils.resetOpacity(layer);
                float opacityValue = TemplateUtils.getOpacityAtFrame(layer, startFrame);
                if (opacityValue <= 0) {
                    continue;
                }
                TemplateUtils.resetScale(layer);
                float widthScale = TemplateUtils.getScaleXAtFrame(layer, startFrame);
                if (widthScale == 0) {
                    continue;
                }
                float[] previewSize = computePreviewSize();

                // Layer length in microseconds, for example 75 frames at 25 fps gives 3 s and
                // 3,000,000 µs; this becomes the duration the picker asks for.
                long durationLean = (long) ((layer.getEndFrame() - layer.getStartFrame()) / template.getFrameRate() * 1000f * 1000f);
                // The resource name is the layer's refId when it has one, otherwise its name.
                String resName = TextUtils.isEmpty(layer.getRefId()) ? layer.getName() : layer.getRefId();
                BindLayerData layerData = new BindLayerData(
                        layer.getIndex(), layer.getName(), layer.getType(),
                        layer.getWidth(), layer.getHeight(), layer.getWidth() * widthScale,
                        durationLean, resName,
                        layer.getStartFrame(), layer.getEndFrame());
                layerData.setBindFrameOpacity(opacityValue);
                layerData.setBindFrameScale(widthScale);
                layerData.setParentData(frameData);

                // The template's placement, scaled to the preview size, is both the starting and
                // the current user transform, so a fresh slot starts where the template puts it.
                Transform transform = TemplateUtils.buildTransform(template, layer, startFrame, previewSize[0], previewSize[1]);
                layerData.setInitTransform(transform);
                layerData.setUserTransform(transform);

                // Attaches the name of the text layer whose parent is this layer's index.
                String text = textMap.get(layer.getIndex());
                if (text != null) {
                    layerData.setText(text);
                }
                frameData.getLayerList().add(layerData);
            }
            bindFrameDataList.add(frameData);
        }
        return bindFrameDataList;
    }

    private void applyMediaToLayer(BindLayerData containerLayer, MediaInfo mediaInfo) {
        // A pick that arrives with no tapped layer is ignored.
        if (containerLayer == null) {
            return;
        }
        String containerId = TemplateUtils.getBindKey(containerLayer);
        for (BindFrameData frameData : layerAdapter.items) {
            for (BindLayerData layerData : frameData.getLayerList()) {
                String layerId = TemplateUtils.getBindKey(layerData);
                // Every layer in every frame with the same bind key gets the media, so a slot that
                // recurs across frames changes everywhere. Sound is turned off and the user
                // transform is reset for the new content.
                if (containerId.equals(layerId)) {
                    layerData.setVideoSoundEnable(false);
                    layerData.setResPath(mediaInfo.getPath());
                    layerData.setClipStartUsec(mediaInfo.getClipStartUsec());
                    layerData.setClipDurationUsec(mediaInfo.getClipDurationUsec());
                    layerData.resetUserTransform();
                }
            }
        }
    }

    private void openMediaForRequirement() {
        int tab = 0;
        boolean image = false, video = false;
        // A slot requiring type 0 counts as both and ends the scan. For example, requirements {1,
        // 2} give tab 0, {1, 1} give tab 1, {2} gives tab 2, and an empty cart stays at tab 0.
        for (MediaCartInfo mediaCartInfo : mediaCartList) {
            int type = mediaCartInfo.getRequireType();
            if (type == 0) {
                image = true;
                video = true;
                break;
            }
            if (type == 1) {
                image = true;
            }
            if (type == 2) {
                video = true;
            }
        }
        if (image && video) {
            tab = 0;
        } else if (image) {
            tab = 1;
        } else if (video) {
            tab = 2;
        }
        // containVideo is true here, unlike the single-slot path.
        openMediaPicker(tab, true, mediaCartList);
    }

    private void applyMediaCartInfos() {
        for (MediaCartInfo mediaCartInfo : mediaCartList) {
            MediaInfo mediaInfo = mediaCartInfo.getMediaInfo();
            // Cart entries the user did not fill are left alone.
            if (mediaInfo == null) {
                continue;
            }
            for (BindFrameData frameData : layerAdapter.items) {
                for (BindLayerData layerData : frameData.getLayerList()) {
                    String mediaCartId = mediaCartInfo.getResName();
                    String layerId = TemplateUtils.getBindKey(layerData);
                    // Matches the cart entry's resource name against each layer's bind key, so
                    // every occurrence of a slot is updated.
                    if (mediaCartId.equals(layerId)) {
                        layerData.setVideoSoundEnable(false);
                        layerData.setResPath(mediaInfo.getPath());
                        layerData.setClipStartUsec(mediaInfo.getClipStartUsec());
                        layerData.setClipDurationUsec(mediaInfo.getClipDurationUsec());
                        layerData.resetUserTransform();
                    }
                }
            }
            // Clears the picked media so that a later applyMediaCartInfos call does not apply it
            // again.
            mediaCartInfo.setMediaInfo(null);
        }
    }

    private void saveDraft() {
        showLoading(false, false);
        new Thread(new SaveDraftThread()).start();
    }

    /**
     * Saves the current binding as a draft off the UI thread.
     */
    private class SaveDraftThread implements Runnable {
        @Override
        public void run() {
            saveDrafts(false);
            // After the draft is written, the overlay is hidden, a toast confirms the save, and an
            // UPDATE_DRAFTS local broadcast goes out to any registered receiver.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    showToast(R.string.ec);
                    LocalBroadcastManager.getInstance(TemplateBindActivity.this)
                            .sendBroadcast(new Intent("com.belribex.templateandroid.action.UPDATE_DRAFTS"));
                }
            });
        }
    }

    /**
     * notSave true writes a temporary snapshot of the live lists into the work directory's tmp
     * folder. notSave false writes a real draft with its images copied into the draft's own
     * folder.
     */
    private void saveDrafts(boolean notSave) {
        DraftsData draftsData = new DraftsData();

        TemplateBean tmpTemplate = this.templateBean;
        draftsData.setTemplateBean(tmpTemplate);

        // Stores the current text of each text sprite keyed by layer name; loadTemplateData passes
        // this map back to the renderer when the draft is reopened.
        HashMap<String, TextInputCallback> callbackMap = previewEditor.layerSprites;
        if (callbackMap != null && callbackMap.size() > 0) {
            HashMap<String, String> textMap = new HashMap<>();
            for (String key : callbackMap.keySet()) {
                TextInputCallback callback = callbackMap.get(key);
                textMap.put(key, callback.text);
            }
            draftsData.setTextMap(textMap);
        }

        String draftsPath;
        String folderPath;
        // An existing real draft is overwritten in place, after every .txt file in its folder is
        // deleted.
        if (this.draftsPath != null && new File(this.draftsPath).exists() && !notSave) {
            draftsPath = this.draftsPath;
            folderPath = new File(draftsPath).getParent();
            File[] draftsFiles = new File(folderPath).listFiles();
            if (draftsFiles != null) {
                for (File draftsFile : draftsFiles) {
                    if (draftsFile.getName().endsWith(".txt")) {
                        draftsFile.delete();
                    }
                }
            }
        } else {
            String draftsFolder = notSave ? PathUtils.getWorkDir(this) : PathUtils.getDraftsDir(this);
            // A new real draft gets a folder named by System.nanoTime(); mkdir creates only that
            // last level, so the drafts directory must already exist.
            folderPath = draftsFolder + File.separator + (notSave ? "tmp" : String.valueOf(System.nanoTime()));
            File folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdir();
            }
            draftsPath = folderPath + File.separator + "drafts.bin";
            // Remembering the path makes later saves overwrite the same draft. The usage counters
            // are bumped only when a new draft is created.
            if (!notSave) {
                this.draftsPath = draftsPath;
                saveTemplateStats(tmpTemplate);
            }
        }

        if (notSave) {
            // The snapshot keeps the live objects, including their current media paths, with no
            // copying.
            draftsData.setBindFrameList(layerAdapter.items);
        } else {
            folderPath = new File(draftsPath).getParent();

            // 全部文件路径
            HashSet<String> paths = new HashSet<>();
            // 深拷贝后的结果列表
            List<BindFrameData> frameDataList = new ArrayList<>();

            // A deep copy lets resource paths be rewritten without changing the live layers; a
            // frame whose copy fails is printed and left out of the draft.
            for (BindFrameData frameData : layerAdapter.items) {
                try {
                    frameDataList.add(frameData.deepCopy());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }

            for (BindFrameData frameData : frameDataList) {
                for (BindLayerData layerData : frameData.getLayerList()) {
                    // Only image files are gathered into the draft folder; text layers are
                    // skipped, and videos keep their original paths.
                    if (layerData.getLayerName().contains(TemplateUtils.TEXT_SUFFIX)) {
                        continue;
                    }

                    String resPath = layerData.getResPath();
                    if (!TextUtils.isEmpty(resPath) && MediaTypeUtils.isImage(resPath)) {
                        File mediaFile = new File(resPath);
                        if (!mediaFile.exists()) {
                            continue;
                        }
                        String targetPath = folderPath.concat(File.separator)
                                .concat(mediaFile.getName());

                        // An image already inside the draft folder, as on a re-save, is not copied
                        // again but is still recorded as in use.
                        if (!targetPath.equals(resPath)) {
                            FileUtils.copyFile(resPath, targetPath);
                            layerData.setResPath(targetPath);
                        }

                        paths.add(targetPath);
                    }
                }
            }

            draftsData.setBindFrameList(frameDataList);

            // Remove images in the draft folder that are no longer referenced
            File[] files = new File(folderPath).listFiles();
            if (files != null) {
                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    if (paths.contains(filePath)) {
                        continue;
                    }
                    if (MediaTypeUtils.isImage(filePath)) {
                        file.delete();
                    }
                }
            }
        }
        // The draft file and the template info are written last, into the chosen folder.
        TemplateUtils.saveDrafts(draftsData, draftsPath);
        PathUtils.saveTemplateInfo(folderPath, this.templateBean);
    }

    /**
     * Keeps per-md5 usage counters in the shared resource map: a missing key starts at 1, and an
     * existing count of 3 becomes 4.
     */
    private void saveTemplateStats(TemplateBean template) {
        ResMapBean resMapBean = TemplateUtils.loadResMap(this);
        if (resMapBean == null) {
            resMapBean = new ResMapBean();
        }

        HashMap<String, Integer> templateMap = resMapBean.getTemplateMap();
        if (templateMap == null) {
            templateMap = new HashMap<>();
            resMapBean.setTemplateMap(templateMap);
        }
        String wfMd5 = template.getWfMd5();
        // The base workflow is always counted; the bind workflow and music only when their md5 is
        // non-empty.
        templateMap.put(wfMd5, !templateMap.containsKey(wfMd5) ? 1 : templateMap.get(wfMd5) + 1);
        String bindWfMd5 = template.getBindWfMd5();
        if (!TextUtils.isEmpty(bindWfMd5)) {
            templateMap.put(bindWfMd5, !templateMap.containsKey(bindWfMd5) ? 1 : templateMap.get(bindWfMd5) + 1);
        }

        HashMap<String, Integer> musicMap = resMapBean.getMusicMap();
        if (musicMap == null) {
            musicMap = new HashMap<>();
            resMapBean.setMusicMap(musicMap);
        }
        String musicMd5 = template.getMusicMd5();
        if (!TextUtils.isEmpty(musicMd5)) {
            musicMap.put(musicMd5, !musicMap.containsKey(musicMd5) ? 1 : musicMap.get(musicMd5) + 1);
        }

        HashMap<String, Integer> fontMap = resMapBean.getFontMap();
        if (fontMap == null) {
            fontMap = new HashMap<>();
            resMapBean.setFontMap(fontMap);
        }
        if (template.getFontList() != null && template.getFontList().size() > 0) {
            // Each font in the template's list is counted once per save.
            for (FontBean font : template.getFontList()) {
                String fontMd5 = font.getFontMd5();
                fontMap.put(fontMd5, !fontMap.containsKey(fontMd5) ? 1 : fontMap.get(fontMd5) + 1);
            }
        }
        TemplateUtils.saveResMap(resMapBean, PathUtils.getResMapPath(this));
    }

    private void startExport() {
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (resourceDownloader == null) {
                    resourceDownloader = new KeyedSearchClient(TemplateBindActivity.this);
                }

                // checkUpdate is false, so a template with a bind URL is now read from its base
                // workflow file. One without a bind URL reuses the render data loaded for the
                // preview.
                TemplateRenderer.RenderData result = loadBindResult(templateBean, resourceDownloader, false, bindResult);
                // The preview's layer textures are captured before the preview renderer is
                // stopped, so they can be handed to the export renderer.
                HashMap map = previewEditor.glRenderer.layerTextures;
                previewEditor.stop(true);

                float[] previewSize = computePreviewSize();
                exportEditor = new TemplateRenderer(
                        TemplateBindActivity.this, result, template, 0,
                        new TemplateRenderer.RenderListener() {
                            @Override
                            public void onError(final int errorCode, final String errorMessage) {
                                // Errors stop the export, are reported, and end the screen through
                                // a dialog that cannot be cancelled.
                                exportEditor.stop(true);

                                AppLogger.reportException(new Throwable("errorCode: " + errorCode + ", errorMessage: " + errorMessage));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();

                                        int resId = errorCode == 0 ? R.string.ao : R.string.ap;
                                        final MessageDialog dialog = new MessageDialog(TemplateBindActivity.this, true, true);
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.setCancelable(false);
                                        dialog.setMessageRes(resId)
                                                .setPositiveButton(R.string.an, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }

                            @Override
                            public void onProgress(final int progress) {
                                // Progress arrives off the UI thread and is posted to the dialog,
                                // which ignores values lower than the last one shown.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgress(progress);
                                    }
                                });
                            }

                            @Override
                            public void onComplete() {
                                // Writes the temporary snapshot on the callback thread before the
                                // UI work is posted.
                                saveDrafts(true);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        exportEditor.stop(false);
                                        String musicId = templateBean.getMusicId();
                                        // A music path is passed only when the template has a
                                        // music URL; it is the music directory plus the music md5.
                                        String musicPath = TextUtils.isEmpty(templateBean.getMusicUrl()) ? null :
                                                PathUtils.getMusicDir(TemplateBindActivity.this).concat(File.separator)
                                                        .concat(templateBean.getMusicMd5());

                                        finish();
                                        pendingRefresh = true;

                                        // The edit screen receives the output file, template size,
                                        // frame rate, music and draftsPath. draftsPath is still
                                        // null if this session never saved a draft.
                                        TemplateEditActivity.start(
                                                TemplateBindActivity.this,
                                                StorageManager2.getOutputDir(TemplateBindActivity.this).getAbsolutePath()
                                                        .concat(PathUtils.OUTPUT_FILE_NAME),
                                                template.getWidth(), template.getHeight(),
                                                template.getFrameRate(),
                                                musicPath, musicId, templateBean.getTemplateId(), draftsPath);
                                    }
                                });
                            }
                        }, false, false, templateBean, null, (int) previewSize[0], (int) previewSize[1]);

                // Video layers are decoded by the export renderer itself
                HashMap<String, Bitmap> bitmapMapAll = new HashMap<>(bitmapMap);
                // Starts from a copy of the preview bitmaps and, with video preview on, removes
                // every video key, so the preview stills are not drawn as content.
                if (videoPreview) {
                    for (String key : layerDataMap.keySet()) {
                        bitmapMapAll.remove(key);
                    }
                }

                exportEditor.bitmaps = bitmapMapAll;
                // The video-layer map is shared with the export renderer rather than copied.
                exportEditor.bindLayers = layerDataMap;

                if (exportEditor != null) {
                    // The preview's captured texture map is copied before being set as the export
                    // renderer's sprite map.
                    HashMap mapData = new HashMap<>(map);
                    exportEditor.setSpriteMap(mapData);
                }
                exportEditor.startRender(null, true);
            }
        }).start();
    }

    private void refreshLayerBitmap(final BindLayerData layerData) {
        if (layerData == null) {
            return;
        }

        TextInputCallback callback = previewEditor.layerSprites.get(layerData.getLayerName());
        if (callback != null) {
            // The text is drawn into a bitmap on the UI thread, because this runs from the
            // dialog's dismiss listener, and stored under the layer name.
            final Bitmap bitmap = TextStickerHelper.renderTextBitmap(callback, callback.textConfig);
            if (bitmap != null) {
                bitmapMap.put(layerData.getLayerName(), bitmap);

                showLoading(false, false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Every frame is re-rendered because the same text layer can appear in
                        // several frames.
                        previewEditor.replaceBitmap(layerData.getLayerName(), bitmap, layerData);
                        for (BindFrameData frameData : layerAdapter.items) {
                            previewEditor.renderFrame(frameData.getBitmap(), frameData.getStartFrame());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                layerAdapter.notifyDataSetChanged();
                                frameAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    private void refreshResources() {
        showLoading(false, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set when a layer change needs the whole preview to be rebuilt
                boolean needRefresh = false;

                for (BindFrameData frameData : layerAdapter.items) {
                    boolean result = false;

                    for (BindLayerData layerData : frameData.getLayerList()) {
                        // Type-5 layers are skipped, and only layers whose hasUpdateRes flag is
                        // set are processed; the flag is cleared first so each change is handled
                        // once.
                        if (layerData.getLayerType() == 5) {
                            continue;
                        }

                        String key = TemplateUtils.getBindKey(layerData);
                        if (layerData.hasUpdateRes) {
                            layerData.setHasUpdateRes(false);

                            String resPath = layerData.getResPath();
                            if (MediaTypeUtils.isImage(resPath)) {
                                int sampleSize = getVideoSampleSize(resPath);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = sampleSize;
                                Bitmap src = BitmapDecoder.decode(resPath, options);
                                if (src != null) {
                                    Bitmap copy = src.copy(Bitmap.Config.ARGB_8888, true);
                                    if (copy != null) {
                                        layerData.setResWidth(copy.getWidth());
                                        layerData.setResHeight(copy.getHeight());

                                        bitmapMap.put(key, copy);
                                        layerDataMap.remove(key);

                                        LayerTexture lt = previewEditor.glRenderer.layerTextures.get(key);

                                        // With video preview off, replacing a slot that was drawn
                                        // as video with an image needs a full rebuild, so
                                        // replaceBitmap is skipped and the layer is marked for
                                        // refreshPreview.
                                        if (!videoPreview && lt != null && lt.source != null && lt.source.isVideo) {
                                            result = true;
                                            needRefresh = true;
                                            continue;
                                        }
                                        previewEditor.replaceBitmap(key, copy, layerData);
                                    }
                                }
                            } else if (MediaTypeUtils.isVideo(resPath)) {
                                bitmapMap.remove(key);
                                layerDataMap.put(key, layerData);
                                // With video preview off, a new video cannot be shown as a still,
                                // so the whole preview is rebuilt.
                                if (!videoPreview) {
                                    result = true;
                                    needRefresh = true;
                                    continue;
                                }
                                // Same still-frame extraction as the initial load: the clip start
                                // frame, released in finally, and printed on failure.
                                try {
                                    VideoFile videoFile = new VideoFile(layerData.getResPath());
                                    try {
                                        Bitmap bitmapPreview = videoFile.getFrameAt(layerData.getClipStartUsec());
                                        layerData.setVideoPreviewBitmap(bitmapPreview);
                                        layerData.setVideoRotation(videoFile.getInfo().rotation);
                                    } finally {
                                        videoFile.release();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                previewEditor.replaceBitmap(key, layerData.getVideoPreviewBitmap(), layerData);
                                bitmapMap.put(key, layerData.getVideoPreviewBitmap());
                            }
                            result = true;
                        }
                    }

                    // A frame is re-rendered on its own only if it changed and no full rebuild has
                    // been requested so far.
                    if (result && !needRefresh) {
                        previewEditor.renderFrame(frameData.getBitmap(), frameData.getStartFrame());
                    }
                }

                // refreshPreview hides the overlay and notifies the adapters itself, so this
                // branch needs no UI post.
                if (needRefresh) {
                    refreshPreview();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            layerAdapter.notifyDataSetChanged();
                            frameAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    private static int getVideoSampleSize(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the bounds. For example, 4000x3000 gives 4000/800 = 5, and 1200x900 gives 1.
        // An unreadable file leaves outWidth and outHeight at -1 and returns 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int size = Math.max(options.outWidth, options.outHeight);
        // Downscale images whose longer side exceeds 800px
        if (size > 800) {
            return size / 800;
        }
        return 1;
    }

    /**
     * Blocks the calling thread until the renderer has run the start callback or failed, so it
     * must be called off the UI thread. Both callers, the worker threads and onResume's thread, do this.
     * It then redraws every frame bitmap and updates the lists on the UI thread.
     */
    private void refreshPreview() {
        // A private lock and a one-element array let the renderer's start callback, running on
        // another thread, signal this thread.
        final byte[] lock = new byte[0];
        final int[] flag = {0};

        // Hands the shared maps back to the renderer before every start, so the render always uses
        // the activity's current bindings.
        previewEditor.bitmaps = bitmapMap;
        previewEditor.bindLayers = layerDataMap;
        previewFailed = false;
        previewEditor.startRender(new Runnable() {
            @Override
            public void run() {
                // Once the renderer is running, every layer's current state is pushed into it
                // before the wait is released.
                for (BindFrameData frameData : layerAdapter.items) {
                    for (BindLayerData layerData : frameData.getLayerList()) {
                        previewEditor.updateBindLayer(layerData);
                    }
                }

                synchronized (lock) {
                    flag[0] = 1;
                    lock.notify();
                }
            }
        }, false);

        // Wait until the renderer has updated every bound layer, or has reported an error (its
        // dialog is then on the way)
        synchronized (lock) {
            try {
                // Waits in 100 ms slices, so a failure that only sets previewFailed also ends the
                // wait; an interrupt is printed and the method continues.
                while (flag[0] != 1 && !previewFailed) {
                    lock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Each frame bitmap is redrawn here, even after a failure, and the adapters are then
        // notified on the UI thread.
        for (BindFrameData bindFrame : layerAdapter.items) {
            previewEditor.renderFrame(bindFrame.getBitmap(), bindFrame.getStartFrame());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                if (mediaCartList.size() > 0) {
                    // The ratio button is shown only when the template has at least one bindable
                    // slot.
                    ratioTextView.setVisibility(View.VISIBLE);
                } else {
                    ratioTextView.setVisibility(View.GONE);
                }
                frameRecycler.setVisibility(View.VISIBLE);

                layerAdapter.notifyDataSetChanged();
                frameAdapter.notifyDataSetChanged();
            }
        });
    }

    private TemplateRenderer.RenderData loadBindResult(TemplateBean templateBean, KeyedSearchClient resourceDownloader,
                                                       boolean checkUpdate, TemplateRenderer.RenderData bindResult) {
        String filePath;
        // Picks the container to read. A preview load (checkUpdate true) with a bind URL reads the
        // bind file. A call without a bind URL that already has render data returns it unchanged.
        // Every other case reads the base workflow file, for example an export of a template that
        // has a bind URL.
        if (checkUpdate && !TextUtils.isEmpty(templateBean.getBindWfUrl())) {
            filePath = PathUtils.getTemplateDir(this) + File.separator + templateBean.getBindWfMd5();
        } else if (TextUtils.isEmpty(templateBean.getBindWfUrl()) && bindResult != null) {
            return bindResult;
        } else {
            filePath = PathUtils.getTemplateDir(this) + File.separator + templateBean.getWfMd5();
        }

        byte[] dataBytes = null;
        byte[] bgBytes = null;
        SparseArray<byte[]> imageBytes = null;
        String overlayPath = null;
        String overlayAlphaPath = null;
        SparseArray<byte[]> resChunkArray = null;
        SparseArray<byte[]> jsonSampleArray = null;
        List<TemplateResInfo> resInfoList = null;

        try {
            // An IOException stops reading, but the chunks gathered so far are still used.
            for (ChunkFile.Chunk it : resourceDownloader.readChunks(this, filePath)) {
                if (it.data == null) {
                    continue;
                }
                final byte[] data = it.data;
                // The chunk category is encoded in the hundreds of its type
                switch (it.type / 100) {
                    case 1:
                        bgBytes = data;
                        break;
                    case 2:
                        if (imageBytes == null) {
                            imageBytes = new SparseArray<>();
                        }
                        imageBytes.put(it.chunkId, data);
                        break;
                    case 3:
                        overlayPath = PathUtils.getTempDir(this) + File.separator + "overlay.mp4";
                        writeFile(data, overlayPath);
                        break;
                    case 4:
                        overlayAlphaPath = PathUtils.getTempDir(this) + File.separator + "overlay_alpha.mp4";
                        writeFile(data, overlayAlphaPath);
                        break;
                    case 5:
                        // The config is also written to the temp directory as data.json, and its
                        // bytes become configBytes, which loadTemplateData parses.
                        writeFile(data, PathUtils.getTempDir(this) + File.separator + "data.json");
                        dataBytes = data;
                        break;
                    case 6:
                        if (resChunkArray == null) {
                            resChunkArray = new SparseArray<>();
                        }
                        resChunkArray.put(it.chunkId, data);
                        break;
                    case 7:
                        // Category 7 is a JSON list of resource infos; all of the mapping below
                        // depends on it.
                        Type type = new TypeToken<ArrayList<TemplateResInfo>>() {
                        }.getType();
                        String jsonString = new String(data);
                        Gson gson = new Gson();
                        resInfoList = gson.fromJson(jsonString, type);
                        break;
                    case 8:
                        if (jsonSampleArray == null) {
                            jsonSampleArray = new SparseArray<>();
                        }
                        jsonSampleArray.put(it.chunkId, data);
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String bgPath = null;
        int bgType = 2;
        Map<String, byte[]> bgConfigMap = null;
        SparseArray<String> imagePathArray = null;
        Map<String, byte[]> configSampleMap = null;

        // Without the resource list, only the overlays and config survive, and the background type
        // stays 2.
        if (resInfoList != null) {
            if (bgBytes != null) {
                for (TemplateResInfo resInfo : resInfoList) {
                    if (resInfo.getType() / 100 == 1) {
                        String resName = resInfo.getName();
                        // A category-1 resource named bg.mp4 is written out as a video background
                        // (type 0). Any other category-1 name maps to the same background bytes
                        // and sets type 1.
                        if (resName.equals("bg.mp4")) {
                            bgPath = PathUtils.getTempDir(this) + File.separator + "bg.mp4";
                            bgType = 0;
                            writeFile(bgBytes, bgPath);
                            continue;
                        }
                        if (bgConfigMap == null) {
                            bgConfigMap = new HashMap<>();
                        }
                        bgConfigMap.put(resName, bgBytes);
                        bgType = 1;
                    }
                }
            }

            if (imageBytes != null) {
                for (TemplateResInfo resInfo : resInfoList) {
                    if (resInfo.getType() / 100 == 2) {
                        // Image chunks are matched to their resource info by id.
                        byte[] imageData = imageBytes.get(resInfo.getId());
                        if (imageData != null) {
                            String imagePath = PathUtils.getTempDir(this) + File.separator + resInfo.getName();
                            try {
                                // Canonical paths are compared, so a name such as "../x_1.png"
                                // that would land outside the temp directory is skipped.
                                if (!isInsideDir(String.valueOf(PathUtils.getTempDir(this)), imagePath)) {
                                    continue;
                                }
                                // Image file names end with "_<index>.<ext>"
                                int sampleIndex = Integer.parseInt(imagePath.substring(imagePath.lastIndexOf("_") + 1, imagePath.lastIndexOf(".")));
                                // The index comes from the name, for example "img_3.png" gives 3.
                                // A name without that pattern throws before anything is written
                                // and is skipped by the catch.
                                writeFile(imageData, imagePath);
                                if (imagePathArray == null) {
                                    imagePathArray = new SparseArray<>();
                                }
                                imagePathArray.put(sampleIndex, imagePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Category-6 chunks join the same name-keyed map as the background configs and end up
            // in fontData.
            if (resChunkArray != null) {
                if (bgConfigMap == null) {
                    bgConfigMap = new HashMap<>();
                }
                for (TemplateResInfo resInfo : resInfoList) {
                    if (resInfo.getType() / 100 == 6) {
                        byte[] chunkFile = resChunkArray.get(resInfo.getId());
                        if (chunkFile != null) {
                            bgConfigMap.put(resInfo.getName(), chunkFile);
                        }
                    }
                }
            }

            if (jsonSampleArray != null) {
                configSampleMap = new HashMap<>();
                for (TemplateResInfo info : resInfoList) {
                    if (info.getType() / 100 == 8) {
                        byte[] data = jsonSampleArray.get(info.getId());
                        if (data != null) {
                            // Category-8 entries are keyed by name without ".json", so
                            // "title.json" becomes "title".
                            configSampleMap.put(info.getName().replace(".json", ""), data);
                        }
                    }
                }
            }
        }

        // configBytes stays null when no category-5 chunk was read, which loadTemplateData turns
        // into the load-error dialog.
        TemplateRenderer.RenderData result = new TemplateRenderer.RenderData(bgPath, imagePathArray,
                overlayPath, overlayAlphaPath, bgType);
        result.configBytes = dataBytes;
        if (bgConfigMap != null) {
            result.fontData = bgConfigMap;
        }
        if (configSampleMap != null) {
            result.textBytes = configSampleMap;
        }
        return result;
    }

    private static boolean isInsideDir(String dirPath, String filePath) throws IOException {
        // A separator is appended so that a sibling such as "/data/tmpX" is not taken as inside
        // "/data/tmp"; canonical resolution also removes ".." segments.
        String base = new File(dirPath).getCanonicalPath() + File.separator;
        return new File(filePath).getCanonicalPath().startsWith(base);
    }

    private static void writeFile(byte[] data, String filePath) {
        // Errors are printed, not thrown, so callers go on as if the file had been written.
        try {
            FileOutputStream fileStream = new FileOutputStream(filePath);
            try {
                fileStream.write(data);
            } finally {
                fileStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showExitConfirm() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleRes(R.string.eh)
                .setMessageRes(R.string.ef)
                .setPositiveButton(R.string.eg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Stops the preview renderer before finishing, so that rendering does not
                        // continue after leaving.
                        previewEditor.stop(false);
                        finish();
                    }
                })
                .setNegativeButton(R.string.ee, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showProgressDialog() {
        // Created once and reused for every export; it cannot be cancelled by the user.
        if (loadingDialog == null) {
            loadingDialog = new DownloadProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void dismissProgressDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void updateProgress(int percentage) {
        // Values below the last one shown are dropped, for example 40 then 35 leaves 40. Reaching
        // 100 resets the baseline to 0 so that a later export starts fresh.
        if (loadingDialog != null
                && loadingDialog.isShowing()
                && percentage >= lastProgress) {
            loadingDialog.setProgress(percentage);
            if (percentage == 100) {
                lastProgress = 0;
            } else {
                lastProgress = percentage;
            }
        }
    }

    /**
     * Fits the template into the page area, with 20dp removed from the width, keeping its aspect
     * ratio. For example, 1000x1500 available for 1080x1920 compares 0.926 with 0.781, so height
     * limits: 1500 high and 1500 × 0.5625 = 843.75 wide. Needs a parsed template and a laid-out
     * layerRecycler.
     */
    private float[] computePreviewSize() {
        float viewPadding = DensityUtils.dp2px(this, 20);
        float frameWidth = template.getWidth();
        float frameHeight = template.getHeight();
        float viewWidth = layerRecycler.getWidth() - viewPadding;
        float viewHeight = layerRecycler.getHeight();
        float ratio = frameWidth / frameHeight;
        float previewWidth;
        float previewHeight;

        if (viewWidth / frameWidth < viewHeight / frameHeight) {
            previewWidth = viewWidth;
            previewHeight = previewWidth / ratio;
        } else {
            previewHeight = viewHeight;
            previewWidth = previewHeight * ratio;
        }
        return new float[]{previewWidth, previewHeight};
    }
}
