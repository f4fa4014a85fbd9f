/*
 * Shows the saved drafts read from disk, newest first, and lets the user open or delete them. Each
 * draft is a subdirectory of the drafts root holding drafts.bin and a .txt file. The .txt file's
 * name is the edit time, and its first two lines are the cover path and the template name.
 * loadDrafts turns these folders into DraftsInfo items for DraftsAdapter. Deleting asks for
 * confirmation, lowers the draft's resource counts in the saved resource map, then removes its
 * folder. A local broadcast marks the list stale, and onResume reloads it.
 */
package com.belribex.templateandroid.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.template.AnalyticsHelper;
import com.belribex.template.DraftsAdapter;
import com.belribex.template.FileUtils;
import com.belribex.template.LoadingHost;
import com.belribex.template.MessageDialog;
import com.belribex.template.PathUtils;
import com.belribex.template.TemplateUtils;
import com.belribex.templateandroid.entity.DraftsData;
import com.belribex.templateandroid.entity.DraftsInfo;
import com.belribex.templateandroid.entity.FontBean;
import com.belribex.templateandroid.entity.ResMapBean;
import com.belribex.templateandroid.entity.TemplateBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DraftsActivity extends LoadingHost {
    /**
     * Shown whenever the adapter holds no drafts; see updateEmptyView.
     */
    private View emptyView;
    private DraftsAdapter adapter;
    private UpdateReceiver receiver;
    /**
     * Set by UpdateReceiver and consumed in onResume, so the drafts reload once on return, however
     * many update broadcasts arrived meanwhile.
     */
    private boolean needRefresh = false;

    /**
     * Turns on the caller's loading state as this screen launches; finish turns it off again, so
     * the two calls are paired.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DraftsActivity.class));
        setLoading(activity, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2);
        // setNavigationBarColor exists only from API 21 (Lollipop), so older devices keep the
        // default bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ct));
        }

        initViews();
        loadData();

        receiver = new UpdateReceiver();
        // This action string must match the one senders use; UpdateReceiver checks it again.
        IntentFilter filter = new IntentFilter("com.belribex.templateandroid.action.UPDATE_DRAFTS");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, filter);
    }

    @Override
    protected final void initViews() {
        emptyView = findViewById(R.id.e1);
        findViewById(R.id.hl).setBackgroundColor(Color.WHITE);
        ((TextView) findViewById(R.id.j_)).setText(R.string.b8);
        ((TextView) findViewById(R.id.j_)).setTextColor(0xff37373B);
        ((ImageView) findViewById(R.id.d4)).setImageResource(R.drawable.gc);
        // The back icon behaves like the system back key.
        findViewById(R.id.d4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initRecyclerView();
    }

    @Override
    protected final void loadData() {
        // Rebuilds the whole list from disk, then shows or hides the empty view to match.
        loadDrafts();
        updateEmptyView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only if a broadcast arrived since the last load; on first display the flag is
        // still false, so the load done in onCreate is not repeated.
        if (needRefresh) {
            needRefresh = false;
            loadDrafts();
            updateEmptyView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so that LocalBroadcastManager no longer holds this activity's receiver.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(receiver);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the loading state that start set, on every exit that goes through finish.
        setLoading(this, false);
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.f_);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DraftsAdapter(this);
        // A delete goes through a confirmation dialog first; an open hands the draft path to
        // TemplateBindActivity.
        adapter.listener = new DraftsAdapter.DraftsActionListener() {
            @Override
            public void onDelete(DraftsInfo info) {
                confirmDelete(info);
            }

            @Override
            public void onOpen(DraftsInfo info) {
                openDraft(info);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    private void loadDrafts() {
        List<DraftsInfo> draftsList = new ArrayList<>();

        String draftsRoot = PathUtils.getDraftsRoot(this);
        // listFiles returns null when the root is missing or unreadable; an empty array lets the
        // loop and the sort run and leaves an empty list.
        File[] draftsDirs = new File(draftsRoot).listFiles();
        if (draftsDirs == null) {
            draftsDirs = new File[0];
        }

        // Only subdirectories count as drafts; plain files at the root are skipped.
        for (File draftsDir : draftsDirs) {
            if (!draftsDir.isDirectory()) {
                continue;
            }

            File[] listFiles = draftsDir.listFiles();
            String editedTime = null;
            String draftsPath = null;
            String coverPath = null;
            String templateName = null;

            if (listFiles == null) {
                continue;
            }
            for (File file : listFiles) {
                String name = file.getName();
                // The .txt file's base name is the edit time, so a file named 12345.txt gives
                // 12345; its first line is the cover path and its second the template name.
                if (name.endsWith(".txt")) {
                    editedTime = name.substring(0, name.lastIndexOf(".txt"));
                    InputStreamReader reader = null;
                    //首先读取两行的内容
                    try {
                        String info;
                        // A read failure leaves coverPath or templateName null, which keeps this
                        // draft out at the completeness check below.
                        reader = new InputStreamReader(new FileInputStream(file));
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        if ((info = bufferedReader.readLine()) != null) {
                            coverPath = info;
                            if ((info = bufferedReader.readLine()) != null) {
                                templateName = info;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // Closing the reader also closes the FileInputStream it wraps.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (name.equals("drafts.bin")) {
                    draftsPath = file.getPath();
                }

                // Checked after every file, so a draft is added as soon as both drafts.bin and a
                // complete .txt have been seen, in either order, and the break stops a second add.
                // A folder missing either file, or whose .txt has fewer than two lines, yields no
                // entry.
                if (draftsPath != null && editedTime != null && coverPath != null && templateName != null) {
                    DraftsInfo info = new DraftsInfo(draftsPath, Long.parseLong(editedTime), templateName, coverPath);
                    draftsList.add(info);
                    break;
                }
            }
        }

        // Newest first: comparing info2 against info1 reverses the order, so edit times 300, 100,
        // 200 come out as 300, 200, 100; Long.compare avoids the overflow a subtraction could hit.
        Collections.sort(draftsList, new Comparator<DraftsInfo>() {
            @Override
            public int compare(DraftsInfo info1, DraftsInfo info2) {
                return Long.compare(info2.getEditedTime(), info1.getEditedTime());
            }
        });
        adapter.setItems(draftsList, true);
    }

    /**
     * Counts must be released before the folder is deleted, because releaseTemplateCounts reads
     * drafts.bin.
     */
    private void deleteDraft(DraftsInfo info) {
        if (info != null) {
            String draftsPath = info.getDraftsPath();
            if (!TextUtils.isEmpty(draftsPath)) {
                File file = new File(draftsPath);
                // Count release and deletion happen only when drafts.bin still exists; the adapter
                // entry is removed below in either case.
                if (file.exists()) {
                    //减少模板素材计数
                    releaseTemplateCounts(draftsPath);
                    //删除文件夹
                    File parent = file.getParentFile();
                    // Deletes the whole draft folder, taking the .txt file and anything else in it
                    // along with drafts.bin.
                    if (parent.exists()) {
                        FileUtils.deleteDirectory(parent.getAbsolutePath());
                    } else {
                        file.delete();
                    }
                }
            }
        }

        adapter.removeItem(info, true);
        // Once the last draft is gone, the temp directory is emptied as well.
        if (adapter.items.size() <= 0) {
            FileUtils.clearDirectory(PathUtils.getTempDir(this));
        }
    }

    /**
     * Lowers reference counts in the resource map for the draft's template, its bound template,
     * its music and each of its fonts, then saves the map. A count drops only if its key exists
     * and it is above zero, so 2 becomes 1 and 0 stays 0. A missing map, draft or template bean
     * returns early, and nothing is written.
     */
    private void releaseTemplateCounts(String draftsPath) {
        ResMapBean resMapBean = TemplateUtils.loadResMap(this);
        if (resMapBean == null) {
            return;
        }
        DraftsData draftsData = TemplateUtils.loadDrafts(draftsPath);
        if (draftsData == null) {
            return;
        }
        TemplateBean templateBean = draftsData.getTemplateBean();
        if (templateBean == null) {
            return;
        }
        //模板计数减一
        HashMap<String, Integer> templateMap = resMapBean.getTemplateMap();
        if (templateMap != null) {
            String templateMd5 = templateBean.getWfMd5();
            // get returns null for an absent key, so the value is unboxed only after this check.
            if (templateMap.get(templateMd5) != null) {
                int templateNum = templateMap.get(templateMd5);
                if (templateNum > 0) {
                    templateMap.put(templateMd5, --templateNum);
                }
            }
            if (templateBean.getBindWfMd5() != null) {
                String bindTemplateMd5 = templateBean.getBindWfMd5();
                if (templateMap.get(bindTemplateMd5) != null) {
                    int templateNum = templateMap.get(bindTemplateMd5);
                    if (templateNum > 0) {
                        templateMap.put(bindTemplateMd5, --templateNum);
                    }
                }
            }
        }

        //音乐计数减一
        HashMap<String, Integer> musicMap = resMapBean.getMusicMap();
        if (musicMap != null && templateBean.getMusicMd5() != null) {
            String musicMd5 = templateBean.getMusicMd5();
            if (musicMap.get(musicMd5) != null) {
                int musicNum = musicMap.get(musicMd5);
                if (musicNum > 0) {
                    musicMap.put(musicMd5, --musicNum);
                }
            }
        }

        //字体计数减一
        HashMap<String, Integer> fontMap = resMapBean.getFontMap();
        if (fontMap != null && templateBean.getFontList() != null && templateBean.getFontList().size() > 0) {
            List<FontBean> fontList = templateBean.getFontList();
            // A font listed twice is decremented twice, once per occurrence.
            for (FontBean font : fontList) {
                if (font != null) {
                    String fontMd5 = font.getFontMd5();
                    if (fontMap.get(fontMd5) != null) {
                        int fontNum = fontMap.get(fontMd5);
                        if (fontNum > 0) {
                            fontMap.put(fontMd5, --fontNum);
                        }
                    }
                }
            }
        }

        //保存模板计数
        TemplateUtils.saveResMap(resMapBean, PathUtils.getResMapPath(this));
    }

    /**
     * Null or empty paths are ignored; otherwise an analytics event is logged before
     * TemplateBindActivity opens the draft from its path.
     */
    private void openDraft(DraftsInfo info) {
        if (info == null) {
            return;
        }
        final String draftsPath = info.getDraftsPath();
        if (TextUtils.isEmpty(draftsPath)) {
            return;
        }
        AnalyticsHelper.onEventWithLabel(this, "edit_import_material", "从草稿箱");
        TemplateBindActivity.startWithDrafts(this, draftsPath, false, null);
    }

    private void confirmDelete(final DraftsInfo info) {
        final MessageDialog dialog = new MessageDialog(this);
        // Deletion is wired to the negative button, which setNegativeHighlight emphasises; the
        // positive button only closes the dialog.
        dialog.setTitleRes(R.string.b7)
                .setMessage(R.string.b5)
                .setNegativeButton(R.string.b6, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        deleteDraft(info);
                        // Runs after the adapter has dropped the item, so removing the last draft
                        // shows the empty view.
                        updateEmptyView();
                    }
                })
                .setPositiveButton(R.string.b4, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                })
                .applyLightTheme()
                .setNegativeHighlight()
                .show();
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        // A null adapter or item list also counts as empty; INVISIBLE rather than GONE keeps the
        // view's layout space.
        if (adapter == null || adapter.items == null || adapter.items.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only sets needRefresh; the reload waits for onResume, so a change made elsewhere appears
     * when the user comes back to this screen.
     */
    final class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("com.belribex.templateandroid.action.UPDATE_DRAFTS".equals(action)) {
                needRefresh = true;
            }
        }
    }
}
