/*
 * Copies one file byte for byte to a new path, creating the destination first if needed. All
 * errors are caught, printed to standard output and swallowed, so callers get no signal of
 * failure.
 */
package com.belribex.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 工具类，文件拷贝
 */
public final class FileUtil {
    private static boolean busy = false;

    //  文件拷贝
    public static void copyFile(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            File newFile = new File(newPath);
            // The destination is created before the source is checked, so a missing source leaves
            // an empty file at the new path.
            if (!newFile.exists()) {
                newFile.createNewFile();
            }
            if (oldFile.exists()) {
                try (InputStream inputStream = new FileInputStream(oldPath);
                        FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1444];
                    int bytesum = 0;
                    int byteread;
                    // Copies in 1444-byte chunks and prints the running byte total after each
                    // chunk.
                    while ((byteread = inputStream.read(buffer)) != -1) {
                        bytesum += byteread;
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }
}
