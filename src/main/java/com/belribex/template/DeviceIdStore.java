package com.belribex.template;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceIdStore {

    private static final String TAG = "bdy";

    private DeviceIdStore() {
    }

    public static String getDeviceId(Context appContext, String appId) {
        String deviceId = resolveId(appContext, appId, "did");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = createId(appContext, appId, "did");
        }
        return deviceId;
    }

    private static String resolveId(Context appContext, String appId, String type) {
        File internalIdFile = getInternalIdFile(appContext, appId, type);
        File externalIdFile = getExternalIdFile(appContext, appId, type);

        String internalId = readFile(internalIdFile);
        if (!isValidUuid(internalId)) {
            internalId = "";
        }
        String externalId = readFile(externalIdFile);
        if (!isValidUuid(externalId)) {
            externalId = "";
        }

        String id = "";
        if (!TextUtils.isEmpty(internalId)) {
            id = internalId;
        } else if (!TextUtils.isEmpty(externalId)) {
            id = externalId;
        }

        if (TextUtils.isEmpty(id)) {
            return id;
        }
        if (TextUtils.isEmpty(internalId) || !internalId.equals(id)) {
            writeFile(internalIdFile, id);
        }
        if (TextUtils.isEmpty(externalId) || !externalId.equals(id)) {
            writeFile(externalIdFile, id);
        }
        return id;
    }

    private static String createId(Context appContext, String appId, String type) {
        File internalIdFile = getInternalIdFile(appContext, appId, type);
        File externalIdFile = getExternalIdFile(appContext, appId, type);
        String id = UUID.randomUUID().toString().toLowerCase();
        writeFile(internalIdFile, id);
        writeFile(externalIdFile, id);
        return id;
    }

    private static boolean isValidUuid(String id) {
        if (id == null) {
            return false;
        }
        try {
            UUID.fromString(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static File getInternalIdFile(Context appContext, String appId, String type) {
        String fileName = appId + "." + type;
        File internalStoreDirFile = appContext.getFilesDir();
        String internalStoreDirPath;
        if (internalStoreDirFile == null) {
            internalStoreDirPath = "/data/data/" + appContext.getPackageName() + "/files";
        } else {
            internalStoreDirPath = internalStoreDirFile.getPath();
        }
        String filePath = internalStoreDirPath + "/user_ids";
        return new File(filePath, fileName);
    }

    private static File getExternalIdFile(Context appContext, String appId, String type) {
        String fileName = appId + "." + type;
        String internalStorePath = getInternalStoragePath(appContext);
        String storeDirPath = internalStorePath + "/Android/data/com.android.vending.user.ids";
        return new File(storeDirPath, fileName);
    }

    private static String readFile(File filePath) {
        String content = "";
        if (!filePath.exists()) {
            return content;
        }
        try {
            RandomAccessFile rf = new RandomAccessFile(filePath, "r");
            byte[] buffer;
            try {
                buffer = new byte[(int)rf.length()];
                rf.readFully(buffer);
            } finally {
                rf.close();
            }
            content = new String(buffer);
        } catch (Exception e) {
            Log.e(TAG, "readFile failed: " + e);
        }
        return content;
    }

    private static boolean writeFile(File filePath, String content) {
        try {
            if (!filePath.getParentFile().exists()) {
                filePath.getParentFile().mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(filePath);
            try {
                fos.write(content.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "writeFile failed: " + e);
            return false;
        }
    }

    private static StorageVolumeRef[] getStorageVolumes(Context context) {
        try {
            StorageManager storageManager = (StorageManager)context.getSystemService(
                Context.STORAGE_SERVICE);
            Method getVolumeListMethod = StorageManager.class.getMethod("getVolumeList");
            getVolumeListMethod.setAccessible(true);
            Object[] result = (Object[])getVolumeListMethod.invoke(storageManager);

            StorageVolumeRef[] volumeArray = new StorageVolumeRef[result.length];
            Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
            for (int i = 0; i < result.length; i++) {
                final Object storageVolumeElement = result[i];
                Method getPathMethod = storageVolumeClass.getDeclaredMethod("getPath");
                if (!getPathMethod.isAccessible()) {
                    getPathMethod.setAccessible(true);
                }
                String path = (String)getPathMethod.invoke(storageVolumeElement);

                Method isRemovableMethod = storageVolumeClass.getDeclaredMethod("isRemovable");
                if (!isRemovableMethod.isAccessible()) {
                    isRemovableMethod.setAccessible(true);
                }
                boolean isRemovable = (Boolean)isRemovableMethod.invoke(storageVolumeElement);

                volumeArray[i] = new StorageVolumeRef(path, isRemovable);
            }
            return volumeArray;
        } catch (Exception e) {
            Log.e(TAG, "StorageVolume.getVolumeList() exception.", e);
        } catch (Error e) {
            Log.e(TAG, "StorageVolume.getVolumeList() error.", e);
        }
        return new StorageVolumeRef[0];
    }

    private static String cachedInternalPath = null;

    private static String getInternalStoragePath(Context appContext) {
        if (cachedInternalPath != null) {
            return cachedInternalPath;
        }

        String backup = Environment.getExternalStorageDirectory().getPath();
        StorageVolumeRef[] svs = getStorageVolumes(appContext);
        if (svs.length > 0) {
            for (StorageVolumeRef sv : svs) {
                if (!sv.removable) {
                    cachedInternalPath = sv.path;
                    return cachedInternalPath;
                }
            }
        }
        Log.e(TAG, "getInternalStoragePath() can NOT found a built-in volume.");
        return backup;
    }

    static final class StorageVolumeRef {

        public final String path;
        public final boolean removable;

        private StorageVolumeRef(String path, boolean removable) {
            if (path == null) {
                throw new IllegalArgumentException("path can not be null.");
            }
            this.path = path;
            this.removable = removable;
        }

        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof StorageVolumeRef)) {
                return false;
            }
            StorageVolumeRef other = (StorageVolumeRef)o;
            return this.path.equals(other.path);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("StorageVolumeRef[path=").append(path);
            sb.append(",removable=").append(removable);
            sb.append("]");
            return sb.toString();
        }
    }
}
