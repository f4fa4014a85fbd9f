package com.belribex.template;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public abstract class ChunkDecryptor {

    public abstract byte[] getKeyA();
    public abstract byte[] getKeyB();
    public abstract byte[] getKeyC();
    public abstract byte[] getKeyD();
    public abstract byte[] getKeyE();
    public abstract byte[] getKeyF();

    public ChunkFile.Chunk findChunk(Context context, String filePath, final int type, final int chunkId) throws IOException {
        final ChunkFile.Chunk[] result = new ChunkFile.Chunk[1];
        ChunkFile.scan(context, filePath, new ChunkFile.ChunkFilter() {
            @Override
            public final boolean acceptMark(ChunkFile.ChunkMark mark) {
                return mark.type/100 == type &&
                    mark.chunkId == chunkId;
            }

            @Override
            public final boolean acceptChunk(ChunkFile.Chunk chunk) {
                if (chunk.type/100 == type &&
                    chunk.chunkId == chunkId) {
                    result[0] = chunk;
                    return true;
                }
                return false;
            }
        });

        decryptChunk(result[0]);
        return result[0];
    }

    public List<ChunkFile.Chunk> readChunks(Context context, String filePath) throws IOException {
        List<ChunkFile.Chunk> chunks = ChunkFile.listChunks(context, filePath);
        decryptChunks(chunks);
        return chunks;
    }

    private void decryptChunks(List<ChunkFile.Chunk> chunks) throws IOException {
        for (ChunkFile.Chunk chunk : chunks) {
            decryptChunk(chunk);
        }
    }

    private void decryptChunk(ChunkFile.Chunk chunk) throws IOException {
        if (chunk == null) {
            return;
        }
        try {
            decryptChunkData(chunk);
        } catch (RuntimeException e) {
            // A chunk too short for its key, or keys that are not usable, make the file unreadable.
            throw new IOException("Cannot decrypt chunk " + chunk, e);
        }
    }

    private void decryptChunkData(ChunkFile.Chunk chunk) {
        switch (chunk.type % 100) {
            case 1:
                break;
            case 2:
                // 取前16字节为Key，后面为加密数据
                byte[] key = new byte[16];
                System.arraycopy(chunk.data, 0, key, 0, key.length);

                byte[] orig = new byte[chunk.data.length - key.length];
                System.arraycopy(chunk.data, key.length, orig, 0, orig.length);

                // 解密（原地解密）
                FileHasher.xorInPlace(key, orig);
                chunk.data = orig;
                break;
            case 3:
                // 取前8字节，后面为加密数据
                byte[] key2 = new byte[8];
                System.arraycopy(chunk.data, 0, key2, 0, key2.length);

                byte[] orig2 = new byte[chunk.data.length - key2.length];
                System.arraycopy(chunk.data, key2.length, orig2, 0, orig2.length);

                // 解密
                chunk.data = FileHasher.decryptDes(
                    FileHasher.generateKey(
                        new String(getKeyA()),
                        FileHasher.hexToBytes(new String(getKeyB())),
                        64),
                    key2, orig2);
                break;
            case 4:
                // 取前8字节，后面为加密数据
                byte[] key3 = new byte[8];
                System.arraycopy(chunk.data, 0, key3, 0, key3.length);

                byte[] orig3 = new byte[chunk.data.length - key3.length];
                System.arraycopy(chunk.data, key3.length, orig3, 0, orig3.length);

                // 解密
                chunk.data = FileHasher.decryptDesEde(
                    FileHasher.generateKey(
                        new String(getKeyC()),
                        FileHasher.hexToBytes(new String(getKeyD())),
                        192),
                    key3, orig3);
                break;
            case 5:
                // 取前16字节，后面为加密数据
                byte[] key5 = new byte[16];
                System.arraycopy(chunk.data, 0, key5, 0, key5.length);

                byte[] orig5 = new byte[chunk.data.length - key5.length];
                System.arraycopy(chunk.data, key5.length, orig5, 0, orig5.length);

                // 解密
                chunk.data = FileHasher.decryptAes(
                    FileHasher.generateKey(
                        new String(getKeyE()),
                        FileHasher.hexToBytes(new String(getKeyF())),
                        128),
                    key5, orig5);
                break;
            default:
                break;
        }
    }
}
