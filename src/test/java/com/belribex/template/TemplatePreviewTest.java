/*
 * Tests how a template's single animated layer is rendered for preview. One test builds a
 * TemplateRenderer in mode 1, waits for it to start, then renders frame 5 into a bitmap and checks
 * the layer's sampled values. Another checks that fillLayerMatrix maps the layer's unit square
 * inside 0..1. The last drives TemplateGlRenderer by hand, sampling key frames at frames 0, 15 and
 * 25. The static helpers build the template anew on each call, so every test gets its own copy.
 */
package com.belribex.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.belribex.templateandroid.entity.BindLayerData;
import com.belribex.templateandroid.entity.Transform;
import com.belribex.templateparser.model.Template;
import com.belribex.templateparser.model.TemplateKeyFrame;
import com.belribex.templateparser.model.TemplateLayer;
import com.belribex.templateparser.model.Triple;
import com.belribex.templateparser.model.keyframe.SingleKeyFrame;
import com.belribex.templateparser.model.keyframe.TripleKeyFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TemplatePreviewTest {

    private static Triple triple(float x, float y) {
        Triple t = new Triple();
        t.x = x;
        t.y = y;
        return t;
    }

    /**
     * Sets a key frame's start and end frames and returns the same object, so construction and
     * range fit in one add call.
     */
    private static <K extends com.belribex.templateparser.model.keyframe.AbsKeyFrame<?>> K frames(K keyFrame, float start, float end) {
        keyFrame.setStartFrame(start);
        keyFrame.setEndFrame(end);
        return keyFrame;
    }

    /** One 40x40 layer: fades in over frames 0..10, out to half over 10..20, and moves right over 0..20. */
    private static Template template() {
        TemplateLayer layer = new TemplateLayer();
        layer.setName("img_1");
        layer.setStartFrame(0);
        layer.setEndFrame(30);
        layer.setWidth(40);
        layer.setHeight(40);
        TemplateKeyFrame keyFrames = new TemplateKeyFrame();
        // These Bézier control points lie on the diagonal, and every key frame here uses them, so
        // easing is linear and the expected values are straight interpolations.
        PointF linearStart = new PointF(0f, 0f);
        PointF linearEnd = new PointF(1f, 1f);
        keyFrames.getKeyFrames().add(frames(new SingleKeyFrame("o", 0f, 0f, 1f, linearStart, linearEnd), 0, 10));
        keyFrames.getKeyFrames().add(frames(new SingleKeyFrame("o", 10f, 1f, 0.5f, linearStart, linearEnd), 10, 20));
        keyFrames.getKeyFrames().add(frames(new TripleKeyFrame("p", 0f, triple(0, 50), triple(100, 50), linearStart, linearEnd), 0, 20));
        // These last two key frames have equal start and end values over the whole layer, so only
        // the first three change anything.
        keyFrames.getKeyFrames().add(frames(new TripleKeyFrame("s", 0f, triple(1, 1), triple(1, 1), linearStart, linearEnd), 0, 30));
        keyFrames.getKeyFrames().add(frames(new SingleKeyFrame("r", 0f, 0f, 0f, linearStart, linearEnd), 0, 30));
        layer.setTemplateKeyFrame(keyFrames);
        List<TemplateLayer> layers = new ArrayList<>();
        layers.add(layer);
        Template template = new Template();
        template.setFrameRate(25f);
        template.setEndFrame(30f);
        template.setWidth(100);
        template.setHeight(100);
        template.setLayers(layers);
        return template;
    }

    @Test
    public void framePreviewIsRenderedIntoTheFramesBitmapOnRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TemplateRenderer renderer = new TemplateRenderer(context, new TemplateRenderer.RenderData(null, null, null, null, 2),
                template(), 1, null, true, false, null, null, 100, 100);
        renderer.bitmaps.put("img_1", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        final CountDownLatch started = new CountDownLatch(1);
        // As the bind screen does: the layers' bitmaps, mode 1, started, then one renderFrame
        // per frame card.
        renderer.startRender(started::countDown, false);
        assertTrue(started.await(10, TimeUnit.SECONDS));

        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // Filled red first, so a pixel of 0 afterwards proves that the read-back overwrote it and
        // did not leave the bitmap untouched.
        frame.eraseColor(Color.RED);
        renderer.renderFrame(frame, 5);

        // Robolectric draws nothing: the frame's pixels are what was read back (cleared), and
        // the layer took its values for frame 5.
        assertEquals(0, frame.getPixel(50, 50));
        TemplateLayer layer = renderer.glRenderer.layers.get(0);
        // At frame 5 the linear fade from 0 to 1 over frames 0..10 is half done, giving 0.5; the
        // move from x 0 to 100 over 0..20 is a quarter done, giving 25.
        assertEquals(0.5f, layer.getCurrentOpacity(), 0.02f);
        assertEquals(25f, layer.getCurrentPosition().x, 1f);
        renderer.stop(true);
    }

    @Test
    public void layerTransformCentresThePictureAndKeepsACoverFitInsideIt() {
        BindLayerData data = new BindLayerData(0, "img_1", 0, 40, 40, 0, 0, null, 0, 30);
        Transform unscaled = new Transform();
        unscaled.setScaleX(1);
        unscaled.setScaleY(1);
        data.setInitTransform(unscaled);
        data.setUserTransform(unscaled);
        LayerTexture texture = new LayerTexture(null);
        // An 80×40 picture in a 40×40 layer, so the matrix has to handle a picture wider than its
        // layer.
        texture.bitmapHolder.bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        float[] values = new float[9];
        // The nine values are the layer's 3×3 matrix, which setValues below turns back into a
        // Matrix.
        TemplateUtils.fillLayerMatrix(new Matrix(), values, template(), 100, 100, data, texture, false);

        // The layer's centre and corners, in the 0..1 coordinates that the shader samples.
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        // Pairs of x, y: the centre, then the corners (0,0), (1,0), (0,1) and (1,1).
        float[] points = {0.5f, 0.5f, 0, 0, 1, 0, 0, 1, 1, 1};
        matrix.mapPoints(points);
        assertEquals(0.5f, points[0], 1e-4f);
        assertEquals(0.5f, points[1], 1e-4f);
        // Starts at 2 to skip the centre and checks both coordinates of every corner against 0..1,
        // with a 1e-4 tolerance for rounding.
        for (int i = 2; i < points.length; i++) {
            assertTrue(points[i] > -1e-4f && points[i] < 1 + 1e-4f);
        }
    }

    @Test
    public void keyFramesAreSampledAtTheFrameAndHoldTheirLastValue() {
        TemplateGlRenderer renderer = new TemplateGlRenderer(RuntimeEnvironment.getApplication(), 0, false, false, false);
        renderer.template = template();
        renderer.layers = renderer.template.getLayers();
        // Called by hand with null GL arguments, in the order a surface would call them: created,
        // changed to 100×100, then one draw per frame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 100, 100);
        // Registered under the layer's name, img_1, the same key the preview test uses in bitmaps.
        renderer.layerTextures.put("img_1", new LayerTexture(new GLTexture(null)));
        TemplateLayer layer = renderer.layers.get(0);

        renderer.setCurrentFrame(0);
        renderer.onDrawFrame(null);
        assertEquals(0f, layer.getCurrentOpacity(), 0.001f);

        renderer.setCurrentFrame(15);
        renderer.onDrawFrame(null);
        // Frame 15 is halfway through the fade from 1 to 0.5 over 10..20, giving 0.75, and three
        // quarters of the move from 0 to 100, giving 75.
        assertEquals(0.75f, layer.getCurrentOpacity(), 0.02f);
        assertEquals(75f, layer.getCurrentPosition().x, 1f);

        // Past both key frames' ends, the last values hold.
        renderer.setCurrentFrame(25);
        renderer.onDrawFrame(null);
        assertEquals(0.5f, layer.getCurrentOpacity(), 0.001f);
        assertEquals(100f, layer.getCurrentPosition().x, 0.001f);
    }
}
