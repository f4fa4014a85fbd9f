/*
 * Checks a file against an expected MD5 string and deletes the file when it does not match.
 */
package com.belribex.template;

import android.text.TextUtils;

import java.io.File;

public final class FileVerifier {
    public static boolean verifyFile(String path, String hashValue) {
        File file = new File(path);
        return file.exists() && verifyFileHash(file, hashValue);
    }

    public static boolean verifyFileHash(File file, String hashToCheck) {
        // An empty hash passes without hashing, so verifyFile then only checks that the file
        // exists; the comparison is case-sensitive.
        if (TextUtils.isEmpty(hashToCheck)) return true;

        if (file != null && file.exists() && !TextUtils.isEmpty(hashToCheck)) {

            boolean fileMd5EqualsStrMd5 = hashToCheck.equals(FileHasher.fileMd5(file));

            if (!fileMd5EqualsStrMd5) file.delete();

            return fileMd5EqualsStrMd5;
        }
        return false;
    }
}
