/*
 * Checks how ChannelManager reads the channel from the APK's zip comment. Each test writes a small
 * zip into a temporary folder, points the application's publicSourceDir at it and reads the
 * channel. Both tests rely on the @Before step clearing the static caches first; otherwise the
 * value cached at application start would be returned.
 */
package com.belribex.template;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChannelReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before
    public void forgetReadChannel() throws Exception {
        // The application's start has already read and cached the test APK's channel.
        clear(ChannelManager.class, "packerInfo");
        clear(ChannelReader.ApkPath.class, "apkPath");
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void channelIsReadFromTheApkCommentTail() throws Exception {
        String json = "{\"channel\":\"store7\",\"is_starter\":true}";
        // The tail is the JSON, then its length as one char (38 here), then a zero char, then the
        // #ZIP# marker; the length char stays a single byte in the comment only while the length
        // is under 128.
        useApk(apk(json + (char) json.length() + (char) 0 + "#ZIP#"));

        assertEquals("store7", ChannelManager.getPackerInfo(context).getChannel());
    }

    @Test
    public void apkWithoutTailGivesDefaultChannel() throws Exception {
        useApk(apk(null));

        assertEquals("examplechannel", ChannelManager.getPackerInfo(context).getChannel());
    }

    private File apk(String comment) throws Exception {
        // The name is fixed, so a second call in the same test would fail because the file already
        // exists.
        File file = folder.newFile("app.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // One entry makes the file a normal zip; its contents are never read.
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write(new byte[]{1, 2, 3});
        zip.closeEntry();
        if (comment != null) {
            zip.setComment(comment);
        }
        // The comment is written only when the stream closes, so the file is complete before the
        // test uses it.
        zip.close();
        return file;
    }

    private void useApk(File apk) {
        context.getApplicationInfo().publicSourceDir = apk.getAbsolutePath();
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only for static fields, and both fields cleared here are static.
        field.set(null, null);
    }
}
