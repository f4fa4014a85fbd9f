/*
 * Reads a custom text block stored at the very end of the installed APK's zip comment. ApkPath
 * locates the package file through reflection on the Context, hands it to ZipCommentReader, and
 * caches the result in a static field, turning any failure into an empty string. ZipCommentReader
 * expects the file to end with a five-byte marker, preceded by a two-byte little-endian length,
 * preceded by that many bytes of UTF-8 text, and it reads these pieces backwards from the end.
 */
package com.belribex.template;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class {@code ChannelReader} contains methods for reading channel from the apk file.
 */
public final class ChannelReader {

    /**
     * Class {@code ApkPath} reads the custom comment of the installed apk.
     */
    public static final class ApkPath {
        /**
         * Shared cache; null means not read yet. Once set, even to the empty string after a
         * failure, it is never read again for the life of the process.
         */
        private static String apkPath;

        /**
         * Returns the custom comment of the installed apk, or an empty string if it cannot be read.
         * The result is cached.
         *
         * @param context an android.content.Context
         * @return the custom comment text
         */
        public static synchronized String getApkPath(Object context) {
            if (apkPath == null) {
                // Any reflection or I/O error lands in the catch. A null path also makes the File
                // constructor throw, so that case yields the empty string too.
                try {
                    String sourceDir = readSourceDir(context);
                    apkPath = ZipCommentReader.readComment(new File(sourceDir));
                } catch (Exception e) {
                    apkPath = "";
                }
            }
            return apkPath;
        }

        /**
         * Takes a plain Object and reaches the Context API through reflection, so the argument
         * must be an android Context or invoke throws. It tries publicSourceDir, then sourceDir,
         * then getPackageCodePath, and stops at the first non-null path.
         */
        private static String readSourceDir(Object context) throws Exception {
            Class<?> cxtClass = Class.forName("android.content.Context");
            Class<?> appInfoClass = Class.forName("android.content.pm.ApplicationInfo");

            Method getContext = cxtClass.getMethod("getApplicationInfo");
            Object applicationInfo = getContext.invoke(context);

            Field publicSourceDir = appInfoClass.getField("publicSourceDir");
            String sourceDir = (String) publicSourceDir.get(applicationInfo);
            // fall back to sourceDir
            if (sourceDir == null) {
                Field sourceDirField = appInfoClass.getField("sourceDir");
                sourceDir = (String) sourceDirField.get(applicationInfo);
            }
            // fall back to the package code path
            if (sourceDir == null) {
                Method monolithicApkPath = cxtClass.getMethod("getPackageCodePath");
                sourceDir = (String) monolithicApkPath.invoke(context);
            }
            return sourceDir;
        }
    }

    static final class ZipCommentReader {
        /**
         * The file must end with exactly these bytes; if they are absent, no custom comment was
         * written.
         */
        private static final byte[] FLAG_BYTES = new byte[]{'#', 'Z', 'I', 'P', '#'};
        private static final int FLAG_LENGTH = FLAG_BYTES.length;

        /**
         * Reads Zip file comment.
         *
         * @param zipFile input Zip file.
         * @return the custom comment text.
         * @throws java.io.IOException - if custom comment not found or any I/O error.
         */
        public static String readComment(File zipFile) throws IOException {
            return readCommentFromFile(zipFile);
        }

        /**
         * Reads custom Zip comment from specified {@link File}.
         */
        private static String readCommentFromFile(File zipFile) throws IOException {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(zipFile, "r");
                long fileLength = raf.length();
                byte[] flagBuffer = new byte[FLAG_LENGTH];
                // The marker sits in the last five bytes. For a file shorter than that, the offset
                // is negative and seek throws IOException.
                long offsetFlag = fileLength - FLAG_LENGTH;
                raf.seek(offsetFlag);
                raf.readFully(flagBuffer);
                if (!hasFlag(flagBuffer)) {
                    throw new IOException("Custom Zip comment flag not found");
                }

                // Read comment length
                long offsetCommentLength = offsetFlag - 2;
                // The two bytes just before the marker hold the text length.
                raf.seek(offsetCommentLength);
                int commentLen = readCommentLength(raf);
                // A zero length is rejected as well, so an empty custom comment is reported as an
                // error rather than returned.
                if (commentLen <= 0) {
                    throw new IOException("Custom Zip comment length is invalid : " + commentLen);
                }

                // Read and return the comment
                raf.seek(offsetCommentLength - commentLen);
                // Example: a 1000-byte file with length 20 has the marker at 995–999, the length
                // at 993–994 and the text at 973–992.
                byte[] comment = new byte[commentLen];
                raf.readFully(comment);
                // Decoded as UTF-8 whatever the platform charset is.
                return new String(comment, "UTF-8");
            } finally {
                // Closed in finally so the handle is released on the marker and length errors as
                // well.
                if (raf != null) {
                    raf.close();
                }
            }
        }

        private static boolean hasFlag(byte[] flag) {
            // readFully always fills exactly five bytes, so in practice the byte loop alone
            // decides.
            if (flag.length != FLAG_LENGTH) {
                return false;
            }
            for (int i = 0; i < FLAG_LENGTH; i++) {
                if (flag[i] != FLAG_BYTES[i]) {
                    return false;
                }
            }
            return true;
        }

        private static int readCommentLength(DataInput in) throws IOException {
            byte[] buffer = new byte[2];
            in.readFully(buffer);

            ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb = bb.order(ByteOrder.LITTLE_ENDIAN);
            // Masking with 0xFFFF makes the value unsigned, so lengths up to 65535 come back
            // positive. For example, bytes 0x10 0x00 read as 16.
            return ((int) bb.getShort()) & 0x0000FFFF;
        }
    }
}
