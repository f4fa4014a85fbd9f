/*
 * Builds a chunk container in memory for ChunkFile tests. add and addXor queue chunk heads and
 * data in call order. build lays them out after a fixed 11-byte header and a marks chunk that
 * indexes them, and writeTo stores the bytes under their MD5. Every chunk is framed the same way:
 * a little-endian length, type and id, then the data, then four zero bytes. The container ends
 * with an empty chunk of type -1. demoTemplate and md5Hex are independent static helpers for tests
 * that need template JSON or the expected file name.
 */
package com.belribex.template;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: builds a chunk container as ChunkFile reads it (little-endian, plain or XOR chunks).
 * Format: /work/tools/template-format.md.
 */
public final class ChunkContainerBuilder {
    /**
     * These are parallel lists with matching indexes: heads[i] is {type, id} for datas[i].
     */
    private final List<int[]> heads = new ArrayList<>();
    private final List<byte[]> datas = new ArrayList<>();

    /** A plain chunk: type = category * 100 + 1. */
    public ChunkContainerBuilder add(int category, int id, byte[] data) {
        // For example, category 3 gives type 301; the id is written as given, and duplicate ids
        // are not rejected.
        heads.add(new int[]{category * 100 + 1, id});
        datas.add(data);
        return this;
    }

    /** An XOR chunk: type = category * 100 + 2, data = key16 + (plain XOR repeated key16). */
    public ChunkContainerBuilder addXor(int category, int id, byte[] plain, byte[] key16) {
        // key16 must hold at least 16 bytes; for example, plain byte 17 is XORed with key16[1] and
        // stored at data[33].
        byte[] data = new byte[16 + plain.length];
        System.arraycopy(key16, 0, data, 0, 16);
        for (int i = 0; i < plain.length; i++) {
            data[16 + i] = (byte) (plain[i] ^ key16[i % 16]);
        }
        heads.add(new int[]{category * 100 + 2, id});
        datas.add(data);
        return this;
    }

    public byte[] build() {
        // This is the offset of the first data chunk: the 11 header bytes plus the marks chunk,
        // which has 12 bytes of framing, 12 bytes per mark and 4 trailing bytes. Two chunks give
        // 11 + 16 + 24 = 51.
        int offset = 8 + 1 + 2 + 16 + 12 * heads.size();
        ByteArrayOutputStream marks = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < heads.size(); i++) {
            // Each mark stores the type, the id and the absolute offset of its chunk; the offset
            // is taken before that chunk is appended to body.
            write(marks, ints(heads.get(i)[0], heads.get(i)[1], offset + body.size()));
            write(body, chunk(heads.get(i)[0], heads.get(i)[1], datas.get(i)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[]{(byte) 0x80, (byte) 0x80, 0x57, 0x46, 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0});
        write(out, chunk(0, 0, marks.toByteArray()));
        write(out, body.toByteArray());
        // The closing chunk has type -1, id 0 and no data, so it is 16 bytes in all.
        write(out, chunk(-1, 0, new byte[0]));
        return out.toByteArray();
    }

    /** Writes the container into dir under the lowercase MD5 of its bytes (the name TemplateBean.wfMd5 takes). */
    public File writeTo(File dir) throws IOException {
        byte[] bytes = build();
        // The result of mkdirs is not checked; a directory that cannot be made fails at the
        // FileOutputStream instead.
        dir.mkdirs();
        File file = new File(dir, md5Hex(bytes));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** A two-layer template (title text, photo with the given rotation) as TemplateParser reads it. */
    public static String demoTemplate(int rotation) {
        // The rotation goes only into the photo layer's r value; the title layer links to the text
        // layer through parent 2.
        return "{\"v\":\"5.5.2\",\"fr\":25,\"ip\":0,\"op\":75,\"w\":720,\"h\":1280,\"nm\":\"demo\",\"ddd\":0,"
                + "\"assets\":[{\"id\":\"image_0\",\"w\":600,\"h\":800,\"u\":\"images/\",\"p\":\"img_0.png\"}],"
                + "\"layers\":["
                + "{\"ddd\":0,\"ind\":3,\"ty\":5,\"nm\":\"Your title\",\"parent\":2,\"ip\":0,\"op\":75,"
                + "\"ks\":{\"o\":{\"k\":100},\"r\":{\"k\":0},\"p\":{\"k\":[0,0,0]},\"s\":{\"k\":[100,100,100]}}},"
                + "{\"ddd\":0,\"ind\":2,\"ty\":4,\"nm\":\"title_text\",\"refId\":\"\",\"ip\":0,\"op\":75,"
                + "\"ks\":{\"o\":{\"k\":100},\"r\":{\"k\":0},\"p\":{\"k\":[360,1100,0]},\"s\":{\"k\":[100,100,100]}},"
                + "\"shapes\":[{\"ty\":\"gr\",\"it\":[{\"ty\":\"rc\",\"s\":{\"k\":[600,120]}}]}]},"
                + "{\"ddd\":0,\"ind\":1,\"ty\":2,\"nm\":\"photo_image\",\"refId\":\"image_0\",\"ip\":0,\"op\":75,"
                + "\"ks\":{\"o\":{\"k\":100},\"r\":{\"k\":" + rotation + "},\"p\":{\"k\":[360,560,0]},\"s\":{\"k\":[100,100,100]}}}]}";
    }

    public static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Masking with 0xff stops negative bytes from sign-extending, which gives 32
                // lowercase hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform must support MD5, so this wrap only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] chunk(int type, int id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, ints(data.length, type, id));
        write(out, data);
        write(out, new byte[4]);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buf = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            buf.putInt(v);
        }
        return buf.array();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
