/*
 * Lays out one draft on disk as the app reads it: a folder under the drafts root holding the
 * template info and a Gson-written drafts.bin. It also records a count of 2 for the template's MD5
 * in the resource map. The test then opens the drafts screen and checks that the draft is listed
 * and that opening it starts TemplateBindActivity with the drafts.bin path. Finally it checks that
 * a confirmed delete removes the folder, makes e1 visible and lowers the count by one.
 */
package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belribex.template.PathUtils;
import com.belribex.template.TemplateUtils;
import com.belribex.templateandroid.entity.DraftsData;
import com.belribex.templateandroid.entity.ResMapBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.google.gson.Gson;
import com.videoapp.kuaidou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DraftsTest {

    @Test
    public void aSavedDraftIsListedOpensAndIsDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TemplateBean template = new TemplateBean();
        template.setName("Holiday");
        template.setCover("/covers/holiday.png");
        template.setWfMd5("0123456789abcdef0123456789abcdef");
        File folder = new File(PathUtils.getDraftsRoot(context), "draft1");
        // mkdirs returns false when the folder already exists, so this assertion also proves the
        // draft folder starts out new.
        assertTrue(folder.mkdirs());
        PathUtils.saveTemplateInfo(folder.getPath(), template);
        DraftsData draft = new DraftsData();
        draft.setTemplateBean(template);
        File bin = new File(folder, "drafts.bin");
        // try-with-resources closes the writer, so the JSON is flushed to drafts.bin before the
        // activity reads it.
        try (FileWriter writer = new FileWriter(bin)) {
            writer.write(new Gson().toJson(draft));
        }
        ResMapBean resMap = new ResMapBean();
        HashMap<String, Integer> templateMap = new HashMap<>();
        // The count is keyed by the template's MD5; the last assertion expects 1, so a delete
        // lowers this 2 by one rather than removing the key.
        templateMap.put(template.getWfMd5(), 2);
        resMap.setTemplateMap(templateMap);
        TemplateUtils.saveResMap(resMap, PathUtils.getResMapPath(context));

        DraftsActivity activity = Robolectric.buildActivity(DraftsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.f_);
        assertEquals(1, list.getAdapter().getItemCount());
        // The list is measured and laid out by hand so that it creates a view holder for position
        // 0; without this, findViewHolderForAdapterPosition would return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Holiday", ((TextView) item.findViewById(R.id.ik)).getText().toString());

        item.findViewById(R.id.cw).performClick();
        // The started intent is recorded by Robolectric rather than run, so its target class and
        // extras can be read directly.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplateBindActivity.class.getName(), opened.getComponent().getClassName());
        // The extra holds the path of drafts.bin itself, not the path of the draft folder.
        assertEquals(bin.getPath(), opened.getStringExtra("bundleKeyDraftsPath"));

        item.findViewById(R.id.cy).performClick();
        // The delete takes effect only after i_ is clicked in the dialog that the cy click shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.i_).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(folder.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.e1).getVisibility());
        // After one draft is deleted, the count of 2 recorded earlier reads 1.
        assertEquals(1, (int) TemplateUtils.loadResMap(context).getTemplateMap().get(template.getWfMd5()));
    }
}
