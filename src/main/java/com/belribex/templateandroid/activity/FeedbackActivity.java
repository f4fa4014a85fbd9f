/*
 * Collects written feedback and, when the KEY_IS_TEMPLATE extra is true, one optional photo or
 * video, then posts it to one of two BelribexApi endpoints. The flag fixes the text limit (1000 or
 * 250 characters), the title and hint, and which submit path runs. With media attached, the file
 * is uploaded first; for a video, its first frame is saved as a JPEG in the temp directory and
 * uploaded too, and the feedback request is sent only from the last upload's success callback. The
 * media picker fragment is created lazily, shown only once storage permission is held, and hands a
 * single selection back through its listener.
 */
package com.belribex.templateandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.videoapp.kuaidou.R;
import com.belribex.template.BackgroundBuilder;
import com.belribex.template.JsonCallback;
import com.belribex.template.LoadingHost;
import com.belribex.template.MessageDialog;
import com.belribex.template.NetBeanCallback;
import com.belribex.template.PathUtils;
import com.belribex.template.RequestParams;
import com.belribex.template.VideoFile;
import com.belribex.template.BelribexApi;
import com.belribex.template.DensityUtils;
import com.belribex.template.HttpResponse;
import com.belribex.template.MediaPickFragment;
import com.belribex.template.UploadUtils;
import com.belribex.template.SettingsUtils;
import com.belribex.template.PermissionHelper;
import com.belribex.templateandroid.BelribexApplication;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.YunUploadResult;
import com.belribex.templateandroid.entity.media.MediaCartInfo;
import com.belribex.templateandroid.entity.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends LoadingHost implements PermissionHelper.PermissionCallback {
    /**
     * Read once in onCreate from the launching intent; it also picks submitWithMedia over
     * submitText.
     */
    private boolean isTemplate;
    /**
     * Upper bound enforced by the text watcher in initView; set before initView runs so the
     * watcher sees it.
     */
    private int maxLength;
    private ViewGroup mediaPreviewLayout;
    private SimpleDraweeView mediaPreview;
    private ViewGroup addMediaLayout;
    private EditText contentEdit;
    private MediaPickFragment mediaFragment;
    /**
     * Null means no attachment; submitWithMedia and its upload callbacks read it to choose the
     * upload category and the video branch.
     */
    private MediaInfo selectedMedia;
    /**
     * Built on the first openMediaPicker call and reused, so later openings pass the same list
     * back to the fragment.
     */
    private List<MediaCartInfo> mediaCartList;

    /**
     * The flag travels as the KEY_IS_TEMPLATE extra; applyTransition runs after startActivity, and
     * finish runs it again with false when closing.
     */
    public static void start(Activity activity, boolean isTemplate) {
        Intent intent = new Intent(new Intent(activity, FeedbackActivity.class));
        intent.putExtra("KEY_IS_TEMPLATE", isTemplate);
        activity.startActivity(intent);
        applyTransition(activity, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isTemplate = getIntent().getBooleanExtra("KEY_IS_TEMPLATE", false);
        // A missing extra defaults to false, giving the 250-character limit.
        this.maxLength = this.isTemplate ? 1000 : 250;
        setContentView(R.layout.a3);
        // Window.setNavigationBarColor exists only from API 21, so older devices keep the default
        // bar color.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ct));
        }
        initView();
    }

    @Override
    protected final void initView() {
        TextView titleTxt = (TextView) findViewById(R.id.j_);
        titleTxt.setText(this.isTemplate ? R.string.dv : R.string.dr);
        titleTxt.setTextColor(-13158597);
        // One listener serves all four clickable views by switching on the view id; the back,
        // add-media and submit buttons hide the keyboard first.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public final void onClick(View v) {
                switch (v.getId()) {
                    case R.id.d4:
                        FeedbackActivity.this.hideKeyboard();
                        FeedbackActivity.this.onBackPressed();
                        return;
                    case R.id.dx:
                        FeedbackActivity.this.clearSelectedMedia();
                        return;
                    case R.id.dz:
                        FeedbackActivity.this.hideKeyboard();
                        FeedbackActivity.this.openMediaPicker();
                        return;
                    case R.id.j0:
                        FeedbackActivity.this.hideKeyboard();
                        FeedbackActivity.this.submit();
                        return;
                    default:
                        return;
                }
            }
        };
        // This view is visible only in template mode and removed from layout (GONE) otherwise.
        findViewById(R.id.af).setVisibility(this.isTemplate ? View.VISIBLE : View.GONE);
        this.contentEdit = (EditText) findViewById(R.id.be);
        this.contentEdit.setHint(this.isTemplate ? R.string.bv : R.string.bu);
        this.mediaPreview = (SimpleDraweeView) findViewById(R.id.dp);
        this.addMediaLayout = (ViewGroup) findViewById(R.id.dz);
        this.mediaPreviewLayout = (ViewGroup) findViewById(R.id.dx);
        BackgroundBuilder.Builder addMediaBackground = BackgroundBuilder.builder();
        addMediaBackground.shape = 0;
        BackgroundBuilder.Builder addMediaColored = addMediaBackground.setColor(-1315859);
        // The 4 dp corner radius is converted to pixels for the current screen density.
        addMediaColored.cornerRadius = DensityUtils.dp2px(this, 4.0f);
        addMediaColored.applyTo(this.addMediaLayout);
        BackgroundBuilder.Builder previewBackground = BackgroundBuilder.builder();
        previewBackground.shape = 0;
        BackgroundBuilder.Builder previewColored = previewBackground.setColor(Integer.MIN_VALUE);
        previewColored.cornerRadius = DensityUtils.dp2px(this, 4.0f);
        previewColored.applyTo(findViewById(R.id.jo));
        ((ImageView) findViewById(R.id.d4)).setImageResource(R.drawable.gc);
        findViewById(R.id.d4).setOnClickListener(onClickListener);
        findViewById(R.id.j0).setOnClickListener(onClickListener);
        this.addMediaLayout.setOnClickListener(onClickListener);
        this.mediaPreviewLayout.setOnClickListener(onClickListener);
        this.contentEdit.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Truncates pasted or typed text that exceeds maxLength. For example, 260 characters
            // in plain mode become the first 250; setText fires this watcher again, but the length
            // is then 250, so the branch does not repeat. The cursor is moved to the end because
            // setText would otherwise reset it.
            public final void afterTextChanged(Editable s) {
                String content = s.toString();
                if (content.length() > FeedbackActivity.this.maxLength) {
                    content = content.substring(0, FeedbackActivity.this.maxLength);
                    FeedbackActivity.this.contentEdit.setText(content);
                    FeedbackActivity.this.contentEdit.setSelection(content.length());
                    FeedbackActivity.this.showToast(R.string.bt);
                }
            }
        });
    }

    @Override
    protected final void initData() {
    }

    /**
     * While the picker fragment is showing, back only hides it; otherwise the activity closes
     * normally.
     */
    public void onBackPressed() {
        if (isFragmentShowing(this.mediaFragment)) {
            toggleMediaPicker(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Overridden so every close, including the delayed one after a successful submit, plays the
     * exit transition.
     */
    public void finish() {
        super.finish();
        applyTransition(this, false);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the raw result into onPermissionGranted or onPermissionDenied on
        // this activity.
        PermissionHelper.handleResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionGranted() {
        // Re-entering requestStoragePermission now finds the permission held and shows the picker.
        requestStoragePermission();
    }

    @Override
    public final void onPermissionDenied(List<String> deniedList) {
        // Only a permanent denial shows a dialog, whose button opens the app's system settings; an
        // ordinary denial does nothing.
        if (PermissionHelper.isPermanentlyDenied(this, deniedList)) {
            final MessageDialog messageDialog = new MessageDialog(this, (byte) 0);
            messageDialog.setTitleRes(R.string.cs).setMessage(R.string.cq).setNegativeButton(R.string.cr, new View.OnClickListener() {
                public final void onClick(View v) {
                    messageDialog.dismiss();
                    SettingsUtils.openAppSettings(FeedbackActivity.this);
                }
            }).show();
        }
    }

    private void setSelectedMedia(MediaInfo media) {
        this.selectedMedia = media;
        this.mediaPreview.setImageURI(Uri.parse("file://" + media.getPath()));
        this.mediaPreviewLayout.setVisibility(View.VISIBLE);
        this.addMediaLayout.setVisibility(View.GONE);
    }

    /**
     * Only the reference and visibility change; the preview image stays loaded until another
     * selection replaces it.
     */
    private void clearSelectedMedia() {
        this.selectedMedia = null;
        this.mediaPreviewLayout.setVisibility(View.GONE);
        this.addMediaLayout.setVisibility(View.VISIBLE);
    }

    private void submit() {
        if (this.isTemplate) {
            submitWithMedia();
        } else {
            submitText();
        }
    }

    private void submitText() {
        String content = this.contentEdit.getText().toString();
        // Only space characters are stripped before the emptiness check, so "   " is rejected but
        // text containing other characters passes. The original, untrimmed text is what gets sent.
        if (TextUtils.isEmpty(content.replace(" ", ""))) {
            showToast(R.string.bs);
        } else {
            RequestParams params = new RequestParams();
            // new boolean[0] passes the put method's optional flag array empty.
            params.put("content", content, new boolean[0]);
            params.put("deviceInfo", BelribexApplication.getDeviceInfo(), new boolean[0]);
            // The loading indicator is hidden in postFeedback's onFinish.
            showLoading(true, true);
            postFeedback(params);
        }
    }

    private void submitWithMedia() {
        final String content = this.contentEdit.getText().toString();
        if (TextUtils.isEmpty(content.replace(" ", ""))) {
            showToast(R.string.bx);
            return;
        }
        // Shown before branching; every later path hides it, either in an error handler, the catch
        // block, or postFeedbackRaw's onFinish.
        showLoading(true, true);
        // Without an attachment, only the content is posted, and no upload happens.
        if (this.selectedMedia == null) {
            RequestParams params = new RequestParams();
            params.put("content", content, new boolean[0]);
            postFeedbackRaw(params);
            return;
        }
        // Videos and photos upload under different categories; a video's cover image uses the
        // photo category.
        String category = this.selectedMedia.isVideo() ? "feedbacktempl/2/video/clips" : "feedbacktempl/2/photo/cover";
        // A final array lets the nested callbacks read and fill the results: slot 0 holds what the
        // main upload call returns, slot 1 holds the cover upload's.
        final String[] urls = new String[2];
        urls[0] = UploadUtils.upload(this, this.selectedMedia.getPath(), category, new JsonCallback<YunUploadResult>() {
            @Override
            public final void onSuccess(HttpResponse<YunUploadResult> error) {
                super.onSuccess(error);
                // Any response code other than 200 is routed to this callback's own onError, which
                // hides loading and shows the failure toast.
                if (200 != error.getCode()) {
                    onError(error);
                } else if (FeedbackActivity.this.selectedMedia.isVideo()) {
                    // A video also needs a cover image, taken from its first frame and uploaded separately.
                    try {
                        // The VideoFile is released in the finally block even if getFirstFrame
                        // throws.
                        VideoFile coverFile = new VideoFile(FeedbackActivity.this.selectedMedia.getPath());
                        Bitmap cover;
                        try {
                            cover = coverFile.getFirstFrame();
                        } finally {
                            coverFile.release();
                        }
                        String savePath = PathUtils.getTempDir(FeedbackActivity.this);
                        // The cover name comes from the current time in milliseconds, for example
                        // 1700000000000.jpg; coverPath joins it to the temp directory where
                        // saveBitmap writes it.
                        String coverName = String.valueOf(System.currentTimeMillis()).concat(".jpg");
                        String coverPath = savePath.concat(File.separator).concat(coverName);
                        PathUtils.saveBitmap(PathUtils.getTempDir(FeedbackActivity.this), cover, coverName);
                        // The cover upload starts only after the video upload succeeds. Its
                        // success posts url (video) and image (cover) together, so feedback is
                        // never sent with just one of them.
                        urls[1] = UploadUtils.upload(FeedbackActivity.this, coverPath, "feedbacktempl/2/photo/cover", new JsonCallback<YunUploadResult>() {
                            @Override
                            public final void onSuccess(HttpResponse<YunUploadResult> error) {
                                super.onSuccess(error);
                                if (200 != error.getCode()) {
                                    onError(error);
                                    return;
                                }
                                RequestParams params = new RequestParams();
                                params.put("content", content, new boolean[0]);
                                params.put("url", urls[0], new boolean[0]);
                                params.put("image", urls[1], new boolean[0]);
                                FeedbackActivity.this.postFeedbackRaw(params);
                            }

                            @Override
                            public final void onError(HttpResponse<YunUploadResult> error) {
                                super.onError(error);
                                FeedbackActivity.this.hideLoading();
                                FeedbackActivity.this.showToast(R.string.cn);
                            }

                            @Override
                            public final void onFinish() {
                                super.onFinish();
                                // Passes the temp directory to PathUtils.deleteFile once the cover
                                // upload ends.
                                PathUtils.deleteFile(PathUtils.getTempDir(FeedbackActivity.this));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        FeedbackActivity.this.hideLoading();
                        FeedbackActivity.this.showToast(R.string.cn);
                    }
                } else {
                    // A photo needs no second upload, so its result goes straight into the image
                    // field.
                    RequestParams params = new RequestParams();
                    params.put("content", content, new boolean[0]);
                    params.put("image", urls[0], new boolean[0]);
                    FeedbackActivity.this.postFeedbackRaw(params);
                }
            }

            @Override
            public final void onError(HttpResponse<YunUploadResult> error) {
                super.onError(error);
                FeedbackActivity.this.hideLoading();
                FeedbackActivity.this.showToast(R.string.cn);
            }
        });
    }

    /**
     * Sends plain feedback through sendFeedback, tagged with this class's simple name. On success
     * it toasts and closes the screen 2000 ms later; onFinish hides the loading indicator in
     * either outcome.
     */
    private void postFeedback(RequestParams params) {
        BelribexApi.sendFeedback(this, getClass().getSimpleName(), params, new NetBeanCallback<NetBean<Void>>() {
            @Override
            public final void onSuccess(HttpResponse<NetBean<Void>> error) {
                super.onSuccess(error);
                FeedbackActivity.this.showToast(R.string.bw);
                // The delayed finish leaves the success toast visible over the form before the
                // activity closes.
                new Handler().postDelayed(new Runnable() {
                    public final void run() {
                        FeedbackActivity.this.finish();
                    }
                }, 2000L);
            }

            @Override
            public final void onError(HttpResponse<NetBean<Void>> error) {
                super.onError(error);
                FeedbackActivity.this.showToast(R.string.cn);
            }

            @Override
            public final void onFinish() {
                super.onFinish();
                FeedbackActivity.this.hideLoading();
            }
        });
    }

    /**
     * Sends template feedback through feedbackTemplate. Unlike postFeedback, success is handled in
     * onResult, which receives the parsed NetBean rather than the raw response.
     */
    private void postFeedbackRaw(RequestParams params) {
        BelribexApi.feedbackTemplate(this, getClass().getSimpleName(), params, new NetBeanCallback<NetBean<Void>>() {
            @Override
            public final void onResult(NetBean<Void> bean) {
                super.onResult(bean);
                FeedbackActivity.this.showToast(R.string.bw);
                new Handler().postDelayed(new Runnable() {
                    public final void run() {
                        FeedbackActivity.this.finish();
                    }
                }, 2000L);
            }

            @Override
            public final void onError(HttpResponse<NetBean<Void>> error) {
                super.onError(error);
                FeedbackActivity.this.showToast(R.string.cn);
            }

            @Override
            public final void onFinish() {
                super.onFinish();
                FeedbackActivity.this.hideLoading();
            }
        });
    }

    /**
     * Reuses a fragment already registered under the class-name tag, such as one restored after
     * recreation, before creating and adding a new one into container c2. The listener is assigned
     * either way, so a reused fragment reports to this instance.
     */
    private void initMediaPicker() {
        String fragment = MediaPickFragment.class.getName();
        this.mediaFragment = (MediaPickFragment) findFragment(fragment);
        if (this.mediaFragment == null) {
            this.mediaFragment = MediaPickFragment.newInstance();
            addFragment(this.mediaFragment, R.id.c2, fragment);
        }
        this.mediaFragment.listener = new MediaPickFragment.MediaPickListener() {
            @Override
            public final void onBack() {
                FeedbackActivity.this.toggleMediaPicker(false);
                // Backing out without choosing clears the fragment's carts as well as hiding it.
                FeedbackActivity.this.mediaFragment.clearCarts();
            }

            @Override
            public final void onSingleSelected(MediaInfo media) {
                FeedbackActivity.this.toggleMediaPicker(false);
                FeedbackActivity.this.setSelectedMedia(media);
            }

            @Override
            public final void onFinished() {
                FeedbackActivity.this.toggleMediaPicker(false);
            }
        };
    }

    /**
     * With permission held, shows the picker with its enter animation. Otherwise it requests
     * permission, and the result arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (PermissionHelper.hasPermissions(this, permissions)) {
            toggleFragment(this.mediaFragment, R.anim.u, 0, true);
            return;
        }
        Resources resources = getResources();
        PermissionHelper.requestPermissions(this, resources.getString(R.string.d0), permissions);
    }

    /**
     * Showing goes through the permission check, while hiding does not. The navigation bar color
     * switches between the picker's color and the form's.
     */
    private void toggleMediaPicker(boolean show) {
        if (this.mediaFragment == null) {
            initMediaPicker();
        }
        if (show) {
            requestStoragePermission();
        } else {
            toggleFragment(this.mediaFragment, 0, R.anim.a1, false);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, show ? R.color.cs : R.color.ct));
        }
    }

    private void openMediaPicker() {
        if (this.mediaFragment == null) {
            initMediaPicker();
        }
        // Each opening resets the picker to its first tab.
        this.mediaFragment.switchTab(0);
        if (this.mediaCartList == null) {
            this.mediaCartList = new ArrayList<>();
            // The cart list starts with a single entry holding null and zeros, and that same list
            // is passed on every later opening.
            this.mediaCartList.add(new MediaCartInfo(null, 0, 0L));
        }
        this.mediaFragment.updateCart(false, this.mediaCartList);
        this.mediaFragment.showConfirmLabel();
        toggleMediaPicker(true);
    }

    /**
     * The window token comes from the focused view, so nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
