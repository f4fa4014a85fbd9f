/*
 * Exports a WorkSpace to a video file on an IntentService worker thread and reports its status to
 * a client Messenger. startSave packs the Messenger, output path and WorkSpace into an intent, and
 * onHandleIntent unpacks them and runs VideoExporter. Its listener sends what=0 on start, what=1
 * with arg1 current and arg2 total on progress, and what=2 or 3 on success or failure, the last
 * two carrying the path in the message bundle. bindSaveService binds the service, and onBind
 * returns the binder of the service's own Messenger.
 */
package com.belribex.templateandroid.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.belribex.template.VideoExporter;
import com.belribex.templateandroid.entity.WorkSpace;

public class TemplateSaveService extends IntentService {
    private static final String ACTION_DOWNLOAD = "com.kuaidou.action.save";
    private static final String EXTRA_PARAM_MESSENGER = "com.kuaidou.extra.messenger";
    private static final String EXTRA_PARAM_FILE_PATH = "com.kuaidou.extra.filePath";
    private static final String EXTRA_PARAM_OBJECT = "com.kuaidou.extra.object";
    /**
     * Bundle key under which sendStatus stores the output path; the value is null for the start
     * message.
     */
    private static final String KEY_SAVE_MESSENGER = "ket_save_output_path";
    
    private final Messenger replyMessenger;

    
    public TemplateSaveService() {
        super("TemplateSaveService");
        // The Handler takes the looper of the thread constructing the service; its Messenger's
        // binder is what bound clients receive from onBind.
        replyMessenger = new Messenger(new Handler());
    }

    /**
     * The Messenger may be null, in which case the export runs with no status messages.
     */
    public static void startSave(final Context context,
                                  final Messenger messenger,
                                  final String filePath,
                                  final WorkSpace object) {
        Intent intent = new Intent(context, TemplateSaveService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_PARAM_MESSENGER, messenger);
        intent.putExtra(EXTRA_PARAM_FILE_PATH, filePath);
        intent.putExtra(EXTRA_PARAM_OBJECT, object);
        Log.i("TemplateSaveService", "startSave " + filePath);
        context.startService(intent);
    }

    public static void bindSaveService(final Context context,
                                        final ServiceConnection serviceConnection) {
        final Intent intent = new Intent(context, TemplateSaveService.class);
        Log.i("TemplateSaveService", "bindSaveService");
        // BIND_AUTO_CREATE creates the service if needed, so a client can bind before or without
        // calling startSave.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return replyMessenger.getBinder();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (ACTION_DOWNLOAD.equals(action)) {
                    Log.i("TemplateSaveService", "onHandleIntent");
                    // The extras are read back under the same keys that startSave used.
                    final Messenger messenger = intent.getParcelableExtra(EXTRA_PARAM_MESSENGER);
                    final String filePath = intent.getStringExtra(EXTRA_PARAM_FILE_PATH);
                    final WorkSpace workSpace = intent.getParcelableExtra(EXTRA_PARAM_OBJECT);
                    VideoExporter export = new VideoExporter(getApplicationContext(), workSpace,
                            filePath, new VideoExporter.ExportListener() {
                        private int lastPercent = -1;

                        @Override
                        public final void onStart() {
                            sendStatus(messenger, 0, null);
                            lastPercent = -1;
                        }

                        @Override
                        public final void onProgress(final float current, final float total) {
                            // Values are truncated to ints, and a message goes out only when the
                            // integer current changes, so 42.1 then 42.9 sends one message with
                            // arg1 42. lastPercent starts at -1, so the first value is sent.
                            int percent = (int) current;
                            int maxProgress = (int) total;
                            if (percent != lastPercent && messenger != null) {
                                lastPercent = percent;
                                try {
                                    // what is set to 1 after obtaining the message, which marks it
                                    // as progress and distinct from the 0, 2 and 3 sent by
                                    // sendStatus.
                                    Message message = Message.obtain(null, 0);
                                    message.what = 1;
                                    message.arg1 = percent;
                                    message.arg2 = maxProgress;
                                    messenger.send(message);
                                } catch (RemoteException e) {
                                    // A RemoteException means the client's handler can no longer
                                    // be reached; it is logged and the export continues.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public final void onSuccess() {
                            sendStatus(messenger, 2, filePath);
                        }

                        @Override
                        public final void onFailure() {
                            sendStatus(messenger, 3, filePath);
                        }
                    });
                    // Runs on this service's worker thread: the service stays until the export ends,
                    // and exports queue one after another.
                    export.exportVideo();
                }
            }
        }
    }

    /**
     * Sends one status code with the path in a Bundle; a null messenger means no client asked for
     * updates, so nothing is sent.
     */
    private static void sendStatus(final Messenger messenger, final int what, final String filePath) {
        if (messenger == null) {
            return;
        }
        try {
            final Message message = Message.obtain(null, 0);
            message.what = what;
            final Bundle bundle = new Bundle();
            bundle.putString(KEY_SAVE_MESSENGER, filePath);
            message.setData(bundle);
            messenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
