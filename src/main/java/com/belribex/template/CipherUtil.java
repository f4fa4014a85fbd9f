/*
 * Works in separate static steps. getKey turns the device fingerprint into a key string. encrypt
 * and decrypt take that string, build an AES cipher through cipher, and exchange Base64 text laid
 * out as a 16-byte IV followed by ciphertext. The same fingerprint always yields the same key, so
 * values written earlier on the device can be read back later.
 */
package com.belribex.template;

import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A file's MD5 (DownLoadService), and the value cipher of the security SDK's ConfigStore: AES/CBC
 * with a random IV put before the data, Base64; the key is derived from this device's build
 * fingerprint.
 */
public final class CipherUtil {

    private CipherUtil() {
    }

    public static String getFileMd5(File file) {
        return FileHasher.fileMd5(file);
    }

    public static String getKey() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(Build.FINGERPRINT).getBytes("UTF-8"));
            // The key is a 32-character prefix of the hex form of the SHA-256 digest.
            return FileHasher.bytesToHex(digest).substring(0, 32);
        } catch (Exception e) {
            // The checked failures here (no SHA-256 or no UTF-8) become an unchecked exception, so
            // callers need not declare them.
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String key, String value) throws Exception {
        // A fresh random IV per call makes two encryptions of the same value differ; decrypt reads
        // it back from the first 16 bytes.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes("UTF-8"));
        // Layout: IV in bytes 0 to 15, then ciphertext. Example: a 5-byte value pads to one
        // 16-byte block, giving 32 bytes before Base64.
        byte[] out = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String value) throws Exception {
        // Input that decodes to fewer than 16 bytes makes the following arraycopy throw.
        byte[] in = Base64.decode(value, Base64.NO_WRAP);
        byte[] iv = new byte[16];
        System.arraycopy(in, 0, iv, 0, iv.length);
        byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, iv.length, in.length - iv.length);
        return new String(data, "UTF-8");
    }

    /**
     * Encryption and decryption must get the same key string; the IV comes from the value's own
     * prefix on the way back.
     */
    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(FileHasher.hexToBytes(key), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
