/*
 * Tests the settings screen: clearing the cache, and the update flow from check to downloaded
 * file. The cache test writes files under the cache root and the crop directory, then expects one
 * click to empty both and blank the size label. The update test asks the StubBackend server for an
 * update, waits for the dialog, starts the download service by hand and waits for the install
 * intent. It then checks that the landed file is named by the reply's MD5 and hashes to it.
 */
package com.belribex.templateandroid.activity;

import static com.belribex.testing.StubBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.belribex.template.FileHasher;
import com.belribex.template.PathUtils;
import com.belribex.template.StorageManager2;
import com.belribex.template.UpdateDialogFragment;
import com.belribex.templateandroid.entity.AppUpdateInfoResult;
import com.belribex.templateandroid.service.DownLoadService;
import com.belribex.testing.StubBackend;
import com.videoapp.kuaidou.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    @Rule
    public final StubBackend backend = new StubBackend();
    /**
     * Shared by both tests as the application context that Robolectric creates for each test.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void clearingTheCacheEmptiesIt() throws Exception {
        // A file one directory deep under the cache root shows that clearing removes whole
        // subdirectories, not only top-level files.
        File cached = new File(StorageManager2.getCacheRoot(context), "thumbs/a.jpg");
        cached.getParentFile().mkdirs();
        write(cached, 4096);
        File crop = new File(PathUtils.getCropDir(context), "crop.png");
        write(crop, 4096);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = activity.findViewById(R.id.g7).findViewById(R.id.jd);
        // With 8192 bytes written, the size label must show something before clearing.
        assertNotEquals("", size.getText().toString());

        // Clicking g7 clears; the checks right after the click show the clearing is finished when
        // performClick returns.
        activity.findViewById(R.id.g7).performClick();

        assertEquals("", size.getText().toString());
        assertFalse(cached.getParentFile().exists());
        assertFalse(crop.exists());
        // Both the thumbs subdirectory and the crop file are gone, leaving the cache root with no
        // entries.
        assertEquals(0, StorageManager2.getCacheRoot(context).list().length);
    }

    @Test
    public void anUpdateReplyOpensTheDialogAndItsDownloadLandsTheFile() throws Exception {
        final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Clicking ga starts an update check; the reply arrives asynchronously, so the dialog is
        // polled for by its class-name tag.
        activity.findViewById(R.id.ga).performClick();
        final String tag = UpdateDialogFragment.class.getName();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        UpdateDialogFragment dialog = (UpdateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The dialog carries the server's update info as a Parcelable under bundleKeyData, which
        // must report version 1.2.0.
        AppUpdateInfoResult info = dialog.getArguments().getParcelable("bundleKeyData");
        assertEquals("1.2.0", info.getVersion());

        // Clicking ip in the dialog records a start of the download service, which the test then
        // runs by hand.
        dialog.getDialog().findViewById(R.id.ip).performClick();
        Intent service = shadowOf(context).getNextStartedService();
        assertNotNull(service);
        // Flags 0 and start id 1 start the download once; the download itself runs asynchronously,
        // so its result is waited for below.
        Robolectric.buildService(DownLoadService.class, service).create().startCommand(0, 1);
        // The install screen opens only after the landed file passed the MD5 check.
        final Intent[] install = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                install[0] = shadowOf(context).getNextStartedActivity();
                return install[0] != null;
            }
        });
        // The install intent is an ACTION_VIEW whose data path is the downloaded file.
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        File apk = new File(install[0].getData().getPath());
        // The file name is the reply's MD5 followed by .apk inside the update directory, so a
        // given MD5 always maps to the same file.
        assertEquals(new File(PathUtils.getUpdateApkDir(context), info.getMd5() + ".apk"), apk);
        assertEquals(info.getMd5(), FileHasher.fileMd5(apk));
    }

    /**
     * Writes size zero bytes to the file, replacing any content it had.
     */
    private static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
