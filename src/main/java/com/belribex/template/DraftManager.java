/*
 * Keeps the edit screen's work with its temporary draft: the WorkSpace (video, filter, music,
 * volumes, stickers) is written as JSON beside the bind screen's drafts.bin, and the save is
 * reported to the statistics.
 */
package com.belribex.template;

import android.content.Context;

import com.belribex.templateandroid.entity.WorkSpace;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class DraftManager {
    private static final String WORKSPACE_FILE = "workspace.json";

    private DraftManager() {
    }

    private static File getDraftFile(Context context) {
        return new File(PathUtils.getWorkDir(context) + File.separator + "tmp", WORKSPACE_FILE);
    }

    public static void saveDraft(Context context, WorkSpace workSpace) {
        if (workSpace == null) {
            return;
        }
        File file = getDraftFile(context);
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Gson().toJson(workSpace, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FilterStatistics.reportWorkSpace(context, workSpace);
    }
}
