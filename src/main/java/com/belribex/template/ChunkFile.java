package com.belribex.template;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class ChunkFile {

    public static final class ChunkMark {
        final int type;
        final int chunkId;
        final int offset;

        public ChunkMark(int type, int chunkId, int offset) {
            this.type = type;
            this.chunkId = chunkId;
            this.offset = offset;
        }

        @Override
        public final String toString() {
            return "ChunkMark{type=" + type + ", id=" + chunkId + ", offset=" + offset + "}";
        }
    }

    /**
     * 块数据
     */
    public static final class Chunk {
        public int type;
        public int chunkId;
        public byte[] data;
        String crc32;

        @Override
        public final String toString() {
            return "Chunk{" +
                "type=" + type +
                ", id=" + chunkId +
                ", data=" + (data == null ? "null" : data.length) +
                ", crc32='" + crc32 + '\'' +
                '}';
        }
    }

    public interface ChunkFilter {
        /**
         * 接受块信息Mark
         * @return true 读取该块， false，跳过该块
         */
        boolean acceptMark(ChunkMark mark);

        /**
         * 接受块
         * @return true 终止扫描， false，继续扫描
         */
        boolean acceptChunk(Chunk chunk);
    }

    private static final String SIGNATURE = "808057460d0a1a0a";

    public static List<Chunk> listChunks(Context context, String filePath) throws IOException {
        final List<Chunk> chunks = new ArrayList<>();
        scan(context, filePath, new ChunkFilter() {
            @Override
            public final boolean acceptMark(ChunkMark mark) {
                return true;
            }

            @Override
            public final boolean acceptChunk(Chunk chunk) {
                chunks.add(chunk);
                return false;
            }
        });
        return chunks;
    }

    static void scan(Context context, String filePath, ChunkFilter filter)
        throws IOException {
        if (filePath.startsWith("file://") ||
            filePath.startsWith("/")) {
            scanFile(filePath.startsWith("file://") ? filePath.substring(7) : filePath, filter);
        } else {
            scanStream(context.getAssets().open(filePath), filter);
        }
    }

    private static void scanFile(String filePath, ChunkFilter filter)
        throws IOException {
        RandomAccessFile rf = new RandomAccessFile(new File(filePath), "r");
        try {
            // Signature
            byte[] signature = new byte[8];
            rf.readFully(signature);
            if (!SIGNATURE.equals(FileHasher.bytesToHex(signature))) {
                throw new IOException("Not a chunk file.");
            }

            // littleEndian标志， 1字节
            boolean littleEndian = rf.read() == 0;

            // chunk file header 保留字段，2字节
            if (littleEndian) {
                readLittleShort(rf);
            } else {
                rf.readUnsignedShort();
            }

            // Header
            Chunk headerChunk = readChunk(rf, littleEndian);
            if (headerChunk.type != 0) {
                throw new IOException("Chunk file first chunk is not a header chunk");
            }
            List<ChunkMark> marks = parseMarks(headerChunk.data, littleEndian);

            // Chunks
            final int size = marks.size();
            int stopIndex = 0;
            boolean lastRead = false;
            for (int i = 0; i < size; i++) {
                stopIndex = i;
                ChunkMark mark = marks.get(i);
                if (mark.type == -1) {
                    break;
                }
                if (!filter.acceptMark(mark)) {
                    continue;
                }
                // seek目标块位置
                rf.seek(mark.offset);
                Chunk chunk = readChunk(rf, littleEndian);
                lastRead = i == size - 1;

                // 校验块
                checkChunkType(chunk.type);

                if (filter.acceptChunk(chunk)) {
                    break;
                }
            }
            // Last chunk
            if (marks.size() > 0 && !lastRead) {
                // seek到上一个chunk的位置，然后跳过data，达到下一个chunk
                rf.seek(marks.get(marks.size() - 1).offset);
                int dataLength = 0;
                if (littleEndian) {
                    dataLength = readLittleInt(rf);
                } else {
                    dataLength = rf.readInt();
                }
                // lastChunkOffset = 上一个块位置 + 12(4块长度+4块类型+4块id) + data位置 + 4(块data校验)
                rf.seek(marks.get(marks.size() - 1).offset + 12 + dataLength + 4);
            }
            Chunk endChunk = readChunk(rf, littleEndian);
            if (endChunk.type != -1) {
                throw new IOException("Chunk file last chunk is not a end chunk");
            }
        } finally {
            closeQuietly(rf);
        }
    }

    private static void scanStream(InputStream in, ChunkFilter filter)
        throws IOException {
        try {
            // Signature
            byte[] signature = readBytes(in, 8);
            if (!SIGNATURE.equals(FileHasher.bytesToHex(signature))) {
                throw new IOException("Not a chunk file.");
            }

            // littleEndian标志， 1字节
            byte[] LittleEndian = readBytes(in, 1);
            boolean littleEndian = LittleEndian[0] == 0;

            // chunk file header 保留字段，2字节
            decodeShort(readBytes(in, 2), littleEndian);

            // Header
            Chunk headerChunk = readChunkStream(in, littleEndian);
            if (headerChunk.type != 0) {
                throw new IOException("Chunk file first chunk is not a header chunk");
            }
            List<ChunkMark> marks = parseMarks(headerChunk.data, littleEndian);

            // Chunks
            final int size = marks.size();
            int stopIndex = 0;
            boolean lastRead = false;
            // 当前偏移，用于计算跳过字节数
            // 文件头8字节，LittleEndian1字节，保留字段2字节，后面紧接着就是第一个chunk
            int offset = 8 + 1 + 2 + (headerChunk.data == null ? 0 : headerChunk.data.length) + 4 + 4 + 4 + 4;
            for (int i = 0; i < size; i++) {
                stopIndex = i;
                ChunkMark mark = marks.get(i);
                if (mark.type == -1) {
                    break;
                }
                if (!filter.acceptMark(mark)) {
                    continue;
                }
                // seek目标块位置
                skipFully(in, mark.offset - offset);
                Chunk chunk = readChunkStream(in, littleEndian);
                lastRead = i == size - 1;
                // 更新offset
                offset = mark.offset + (chunk.data == null ? 0 : chunk.data.length) + 4 + 4 + 4 + 4;

                // 校验块
                checkChunkType(chunk.type);

                if (filter.acceptChunk(chunk)) {
                    break;
                }
            }
            // Last chunk
            if (marks.size() > 0 && !lastRead) {
                // seek到上一个chunk的位置，然后跳过data， 达到下一个chunk
                skipFully(in, marks.get(marks.size() - 1).offset - offset);
                int dataLength = decodeInt(readBytes(in, 4), littleEndian);
                skipFully(in, dataLength + 8 + 4);
            }

            Chunk endChunk = readChunkStream(in, littleEndian);
            if (endChunk.type != -1) {
                throw new IOException("Chunk file last chunk is not a end chunk");
            }
        } finally {
            closeQuietly(in);
        }
    }

    private static Chunk readChunk(RandomAccessFile rf, boolean littleEndian) throws IOException {
        Chunk chunk = new Chunk();
        int length;
        if (littleEndian) {
            length = readLittleInt(rf);
        } else {
            length = rf.readInt();
        }
        chunk.type = littleEndian ? readLittleInt(rf): rf.readInt();
        chunk.chunkId = littleEndian ? readLittleInt(rf): rf.readInt();
        if (length > 0) {
            if (length > rf.length() - rf.getFilePointer()) {
                throw new IOException("Chunk length exceeds file size: " + length);
            }
            byte[] data = new byte[length];
            rf.readFully(data);
            chunk.data = data;
        }
        byte[] crc32 = new byte[4];
        rf.readFully(crc32);
        chunk.crc32 = FileHasher.bytesToHex(crc32);
        return chunk;
    }

    private static Chunk readChunkStream(InputStream in, boolean littleEndian) throws IOException {
        Chunk chunk = new Chunk();
        int length = decodeInt(readBytes(in, 4), littleEndian);

        chunk.type = decodeInt(readBytes(in, 4), littleEndian);
        chunk.chunkId = decodeInt(readBytes(in, 4), littleEndian);

        if (length > 0) {
            byte[] data = readBytes(in, length);
            chunk.data = data;
        }

        byte[] crc32 = readBytes(in, 4);
        chunk.crc32 = FileHasher.bytesToHex(crc32);
        return chunk;
    }

    private static List<ChunkMark> parseMarks(byte[] headerData, boolean littleEndian) {
        List<ChunkMark> marks = new ArrayList<>();
        if (headerData == null) {
            return marks;
        }

        final int count = headerData.length / 12;
        byte[] buf = new byte[4];
        for (int i = 0; i < count; i++) {
            System.arraycopy(headerData, i * 12, buf, 0, 4);
            int type = decodeInt(buf, littleEndian);
            System.arraycopy(headerData, i * 12 + 4, buf, 0, 4);
            int chunkId = decodeInt(buf, littleEndian);
            System.arraycopy(headerData, i * 12 + 8, buf, 0, 4);
            int offset = decodeInt(buf, littleEndian);

            ChunkMark chunkMark = new ChunkMark(type, chunkId, offset);
            marks.add(chunkMark);
        }
        return marks;
    }

    private static void checkChunkType(int type) throws IOException {
        if (type == 0) {
            throw new IOException("Data chunk type can not be header chunk type: 0x" + Integer.toHexString(type));
        } else if (type == -1) {
            throw new IOException("Data chunk type can not be end chunk type: 0x" + Integer.toHexString(type));
        }
    }
    
    private static int decodeShort(byte[] values, boolean littleEndian) {
        ByteBuffer buf = ByteBuffer.allocate(values.length);
        buf.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        buf.put(values);
        ((Buffer) buf).flip();
        return buf.getShort() & 0xFFFF;
    }

    private static int decodeInt(byte[] values, boolean littleEndian) {
        ByteBuffer buf = ByteBuffer.allocate(values.length);
        buf.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        buf.put(values);
        ((Buffer) buf).flip();
        return buf.getInt();
    }

    private static int readLittleShort(RandomAccessFile rf) throws IOException {
        byte[] b = new byte[2];
        rf.readFully(b);
        return decodeShort(b, true);
    }

    private static int readLittleInt(RandomAccessFile rf) throws IOException {
        byte[] b = new byte[4];
        rf.readFully(b);
        return decodeInt(b, true);
    }

    private static byte[] readBytes(InputStream in, int len) throws IOException {
        skipFully(in, 0);
        ByteArrayOutputStream bao = new ByteArrayOutputStream(len <= 0 ? 32 : Math.min(len, 16384));
        if (len <= 0) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bao.write(buffer, 0, read);
            }
        } else {
            byte[] buffer = new byte[len < 16384 ? len : 16384];
            int read;
            int total = 0;
            while ((read = in.read(buffer)) != -1) {
                bao.write(buffer, 0, read);
                total += read;

                if (total == len) {
                    break;
                }

                int remain = len - total;
                if (remain < buffer.length) {
                    buffer = new byte[remain];
                }
            }
        }
        flushQuietly(bao);
        byte[] result = bao.toByteArray();
        closeQuietly(bao);
        return result;
    }

    private static void skipFully(InputStream in, long skipped) throws IOException {
        long remain = skipped;
        while (remain > 0) {
            remain -= in.skip(remain);
        }
    }

    private static void flushQuietly(Flushable... flushables) {
        for (Flushable flushable : flushables) {
            if (flushable == null) {
                continue;
            }
            try {
                flushable.flush();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
