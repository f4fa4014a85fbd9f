/*
 * Static helpers for password-based key derivation, symmetric decryption, repeating-key XOR and
 * MD5 hex digests. The three public decrypt methods share one path: prepareAndDecrypt checks key
 * and IV sizes for the named algorithm and supplies a default IV when none is given, then
 * decryptWith runs the cipher in CBC mode with PKCS5 padding. Key derivation and decryption report
 * failures by logging and returning null. Size errors are thrown as IllegalArgumentException. The
 * hex helpers convert between raw bytes and two-character lowercase hex pairs.
 */
package com.belribex.template;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 密钥生成、AES/3DES/DES 解密、异或及 MD5 摘要工具
 */
public class FileHasher {
    private static final String TAG = "axe";

    private FileHasher() {
    }

    //生成强密码
    public static byte[] generateKey(String passwd, byte[] salt, final int keyBitSize) {
        if (null == salt) {
            throw new NullPointerException("the salt parameter must be non-null");
        }

        if (0 == salt.length) {
            throw new IllegalArgumentException("the salt parameter must not be empty");
        }

        // The salt must be exactly as long as the requested key, for example a 16-byte salt for a
        // 128-bit key; any other pairing is rejected before derivation.
        if (8 * salt.length != keyBitSize) {
            throw new IllegalArgumentException("the salt length should be the same as keyBitSize / 8");
        }

        char[] passwdChars = passwd.toCharArray();
        // Uses 1000 PBKDF2 iterations, and the derived key is keyBitSize bits long.
        PBEKeySpec pbkeySpec = new PBEKeySpec(passwdChars, salt, 1000, keyBitSize);
        try {
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return secretKeyFactory.generateSecret(pbkeySpec).getEncoded();
        } catch (Exception e) {
            Log.e(TAG, "Ciphers genKey failed", e);
            // Returns null on any provider failure, so callers must check the result before using
            // it as a key.
            return null;
        }
    }

    private static byte[] prepareAndDecrypt(String algorithm, byte[] key, byte[] iv, byte[] src) {
        if ("AES".equals(algorithm)) {
            // Key lengths are in bytes: 16, 24 or 32 for AES.
            if (key.length != 16 && key.length != 24 && key.length != 32) {//128,192,256
                throw new IllegalArgumentException("AES only supports 128/192/256 bit key.");
            }
            if (iv == null) {
                // Uses a fixed 16-byte default IV when the caller passes none.
                iv = "0000000000000000".getBytes(); //16bytes
            } else {
                if (iv.length != 16) {
                    throw new IllegalArgumentException("AES IV must be 16 bytes long.");
                }
            }
        } else if ("DESede".equals(algorithm)) {//3des
            // 3DES accepts two-key (16-byte) or three-key (24-byte) material.
            if (key.length != 16 && key.length != 24) { //112,168
                throw new IllegalArgumentException("3DES only supports 128/192 bit key.");
            }
            if (iv == null) {
                iv = "00000000".getBytes(); //8bytes
            } else {
                if (iv.length != 8) {
                    throw new IllegalArgumentException("3DES IV must be 8 bytes long.");
                }
            }
        } else if ("DES".equals(algorithm)) {
            if (key.length != 8) {
                throw new IllegalArgumentException("DES only supports 64 bit key.");
            }
            if (iv == null) {
                iv = "00000000".getBytes(); //8bytes
            } else {
                if (iv.length != 8) {
                    throw new IllegalArgumentException("DES IV must be 8 bytes long.");
                }
            }
        }
        // Any other algorithm name skips all checks, and the cipher layer alone decides whether it
        // works.
        return decryptWith(algorithm, "CBC", "PKCS5Padding", key, iv, src);
    }

    private static byte[] decryptWith(String algorithm, String cipherMode, String padding, byte[] key, byte[] iv,
                                      byte[] src) {
        SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
        String type = algorithm + "/" + cipherMode + "/" + padding;
        try {
            Cipher cipher = Cipher.getInstance(type);
            // prepareAndDecrypt always passes CBC with a non-null IV, so calls from it take the IV
            // branch below.
            if (iv == null || "ECB".equals(cipherMode)) {
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            } else {
                IvParameterSpec params = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, params);
            }
            // A wrong key or corrupt padding makes doFinal throw; that error is logged and null is
            // returned.
            return cipher.doFinal(src);
        } catch (Exception e) {
            Log.e(TAG, "Ciphers dencrypt failed", e);
            return null;
        }
    }

    public static byte[] decryptAes(final byte[] key, final byte[] iv, final byte[] src) {
        return prepareAndDecrypt("AES", key, iv, src);
    }

    public static byte[] decryptDesEde(final byte[] key, final byte[] iv, final byte[] src) {
        return prepareAndDecrypt("DESede", key, iv, src);
    }

    public static byte[] decryptDes(final byte[] key, final byte[] iv, final byte[] src) {
        return prepareAndDecrypt("DES", key, iv, src);
    }

    /**
     * Changes buf in place and returns nothing.
     */
    public static void xorInPlace(byte[] key, byte[] buf) {
        final int len = buf.length;
        xorRange(key, buf, len);
    }

    private static void xorRange(byte[] keyStream, byte[] buf, final int len) {
        int keyOffset = 0;
        final int keyStreamLen = keyStream.length;
        for (int i = 0; i < len; i++) {
            // The key repeats. With a 3-byte key, buffer bytes 0, 1 and 2 use key bytes 0, 1 and
            // 2, and byte 3 wraps back to key byte 0. An empty key throws
            // ArrayIndexOutOfBoundsException on the first byte.
            buf[i] ^= keyStream[keyOffset++];
            if (keyOffset == keyStreamLen) {
                keyOffset = 0;
            }
        }
    }

    public static String fileMd5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads in 8 KB chunks, so the whole file is never held in memory.
            byte[] buffer = new byte[8192];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int len;
            while ((len = in.read(buffer)) != -1) {
                md5.update(buffer, 0, len);
            }
            return bytesToHex(md5.digest());
        } catch (Exception e) {
            // Any error, including a missing file, gives an empty string.
            return "";
        } finally {
            if (null != in) {
                try {
                    // Errors on close are swallowed; the return value was already decided above.
                    in.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    public static String bytesToHex(byte[] data) {
        // The capacity is only a hint; the builder grows to two characters per byte.
        StringBuilder ret = new StringBuilder(data.length);
        for (byte b : data) {
            String temp = Integer.toHexString(b & 0xFF);
            if (temp.length() < 2) {
                ret.append(0);
            }
            ret.append(temp);
        }
        return ret.toString().toLowerCase();
    }

    public static byte[] hexToBytes(String hexString) {
        // Encodes with the platform charset; for ASCII hex digits, each character becomes one
        // byte.
        byte[] bytes = hexString.getBytes();
        if (bytes.length % 2 != 0) {
            throw new IllegalArgumentException("Length is not even.");
        }
        byte[] result = new byte[bytes.length / 2];
        for (int i = 0; i < bytes.length; i += 2) {
            String hexPair = new String(bytes, i, 2);
            // Each pair parses to 0–255 and then narrows to a signed byte. For example, "ff" gives
            // -1 and "0a" gives 10. A non-hex pair throws NumberFormatException.
            result[i / 2] = (byte) Integer.parseInt(hexPair, 16);
        }
        return result;
    }
}
