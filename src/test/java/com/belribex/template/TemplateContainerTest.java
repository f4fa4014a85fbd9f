package com.belribex.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belribex.templateandroid.entity.Transform;
import com.belribex.templateparser.model.Template;
import com.belribex.templateparser.model.TemplateLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TemplateContainerTest {
    static final String DATA_JSON = ChunkContainerBuilder.demoTemplate(30);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call writes to a new file in the folder, which the TemporaryFolder rule deletes after
     * the test.
     */
    private File write(byte[] bytes) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Matches on the chunk type's hundreds by integer division, so a type of 503 falls in category
     * 5; returns the first match, or null when none matches.
     */
    private static ChunkFile.Chunk find(List<ChunkFile.Chunk> chunks, int category) {
        for (ChunkFile.Chunk chunk : chunks) {
            if (chunk.type / 100 == category) {
                return chunk;
            }
        }
        return null;
    }

    @Test
    public void xorAndPlainChunksDecodeAndParseIntoLayers() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        String resInfo = "[{\"id\":3,\"type\":801,\"name\":\"title_text.json\"}]";
        File file = write(new ChunkContainerBuilder()
                .addXor(5, 1, DATA_JSON.getBytes(StandardCharsets.UTF_8), key)
                .add(7, 2, resInfo.getBytes(StandardCharsets.UTF_8))
                .build());

        List<ChunkFile.Chunk> chunks = new KeyedSearchClient(context).readChunks(context, file.getAbsolutePath());
        assertEquals(2, chunks.size());
        assertEquals(resInfo, new String(find(chunks, 7).data, StandardCharsets.UTF_8));
        ChunkFile.Chunk dataChunk = new KeyedSearchClient(context).findChunk(context, "file://" + file.getAbsolutePath(), 5, 1);
        // Equal bytes show that the XOR encoding was undone with the key given to the builder.
        assertTrue(Arrays.equals(DATA_JSON.getBytes(StandardCharsets.UTF_8), dataChunk.data));

        Template template = TemplateParser.parse(new ByteArrayInputStream(find(chunks, 5).data));
        assertEquals(720, template.getWidth());
        // Visible layers at frame 0; three are expected from the demo template, one of them named
        // photo_image.
        List<TemplateLayer> layers = TemplateUtils.getVisibleLayers(template, 0);
        assertEquals(3, layers.size());
        TemplateLayer photo = null;
        for (TemplateLayer layer : layers) {
            if ("photo_image".equals(layer.getName())) {
                photo = layer;
            }
        }
        assertNotNull(photo);
        assertEquals(600f, photo.getWidth(), 0.01f);

        // The layer's rotation reaches the bind box.
        Transform transform = TemplateUtils.buildTransform(template, photo, 0, 360, 640);
        assertEquals(30f, transform.getRotation(), 0.01f);
        // 0.5 is the same ratio as the 360-wide box passed to buildTransform to the template's
        // width of 720.
        assertEquals(0.5f, transform.getScaleX(), 0.001f);
        assertEquals(-40f, transform.getTransY(), 0.01f);
    }

    @Test
    public void corruptContainerThrowsInsteadOfYieldingNothing() throws Exception {
        KeyedSearchClient client = new KeyedSearchClient(context);
        byte[] good = new ChunkContainerBuilder().add(5, 1, DATA_JSON.getBytes(StandardCharsets.UTF_8)).build();

        // Four corrupted copies: one byte zeroed near the start, the last 16 bytes cut off, one
        // byte overwritten 12 bytes from the end, and two bytes set so the chunk reads as the DES
        // type.
        byte[] badSignature = good.clone();
        badSignature[2] = 0;
        byte[] noEnd = Arrays.copyOf(good, good.length - 16);
        byte[] endReplaced = good.clone();
        endReplaced[endReplaced.length - 12] = 7;
        // a DES chunk (type 503): its keys are blank, so it cannot be decrypted
        byte[] des = good.clone();
        des[23] = (byte) 0xf7;
        des[43] = (byte) 0xf7;
        // Only IOException is caught, so a corrupt file that fails with any other exception, or
        // reads without error, fails the test.
        for (byte[] bytes : new byte[][]{badSignature, noEnd, endReplaced, des}) {
            try {
                client.readChunks(context, write(bytes).getAbsolutePath());
                fail("no IOException");
            } catch (IOException expected) {
            }
        }
    }
}
