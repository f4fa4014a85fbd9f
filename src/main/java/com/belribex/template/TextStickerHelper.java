/*
 * Builds and renders text stickers from template descriptions. createTextSticker turns a parsed
 * TextBean and a template layer into a TextInputCallback. createTemplateSticker parses JSON into a
 * TextBean, builds an EditableSticker placed over a background image, scales it to the sticker
 * view and writes its position into a caller-supplied point. Both copy the word's font, shadows,
 * stroke, alignment, colors, spacing, size limits, gradient and angles into the sticker's
 * PaintConfig, with parseColor supplying fallback colors. renderSticker and renderTextBitmap draw
 * a finished sticker into a new ARGB_8888 bitmap.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextUtils;

import com.belribex.templateandroid.entity.textSticker.TextBean;
import com.belribex.templateandroid.sticker.PaintConfig;
import com.belribex.templateandroid.sticker.StickerView;
import com.belribex.templateparser.model.TemplateLayer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class TextStickerHelper {
    private static String TAG = "TextStickerHelper";
    private static TextStickerHelper instance = new TextStickerHelper();
    public static boolean enabled;

    private TextStickerHelper() {}

    /**
     * The bitmap size is the sticker size times its scale, truncated: 200×100 at scale 1.5 gives
     * 300×150. A result of 0 in either dimension makes createBitmap throw
     * IllegalArgumentException.
     */
    public static Bitmap renderSticker(Sticker sticker) {
        int intrinsicWidth = sticker.getWidth();
        int intrinsicHeight = sticker.getHeight();
        float stickerScale = sticker.getScale();
        Bitmap b = Bitmap.createBitmap((int) (intrinsicWidth * stickerScale), (int) (intrinsicHeight * stickerScale), Bitmap.Config.ARGB_8888);
        sticker.forceDraw = true;
        // forceDraw and renderScale stay changed on the sticker after this method returns.
        sticker.renderScale = 1.0f;
        Canvas canvas = new Canvas(b);
        // Clears no paint flags and sets 3, which is ANTI_ALIAS_FLAG plus FILTER_BITMAP_FLAG, so
        // text edges and scaled bitmaps are smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
        sticker.draw(canvas, false);
        return b;
    }

    /**
     * Returns null for a null bean, for a layer whose width or height truncates to 0, and for any
     * exception thrown while configuring, so callers must handle null. A null layer or a missing
     * word also ends in null through the outer catch.
     */
    public static TextInputCallback createTextSticker(Context context, TextBean bean, String fontName, String text, TemplateLayer layer) {
        if (bean == null) {
            return null;
        }
        try {
            int width = (int)layer.getWidth();
            int height = (int)layer.getHeight();
            if(width != 0 && height != 0){
                TextInputCallback sticker = new TextInputCallback(context, width, height);
                PaintConfig config = sticker.getPaintConfig();
                try {
                    // A font that fails to load is only logged, and the paint keeps whatever
                    // typeface it already had.
                    Typeface typeface = Typeface.createFromFile(PathUtils.getFontDir(context) + "/" + fontName);
                    if (typeface != null) {
                        config.setTypeface(typeface);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List<TextBean.ShadowsBean> shadowsBeen = bean.getWord().getShadows();
                List<PaintConfig.ShadowValueBean> shadowValueBeanList = new ArrayList<>();
                // The config's shadow list is replaced only when the bean has one. Null entries
                // are skipped, and an empty string leaves that shadow field unset.
                if (shadowsBeen != null) {
                    for (int j = 0; j < shadowsBeen.size(); j++) {
                        TextBean.ShadowsBean shadowsBean = shadowsBeen.get(j);
                        if (shadowsBean != null) {
                            PaintConfig.ShadowValueBean shadowValueBean = new PaintConfig.ShadowValueBean();
                            shadowValueBean.setShadowColor(parseColor(shadowsBean.getShadowColor(), Color.TRANSPARENT));
                            String shadowOffsetX = shadowsBean.getShadowOffsetX();
                            if (!TextUtils.isEmpty(shadowOffsetX)) {
                                shadowValueBean.setShadowOffsetX(Float.parseFloat(shadowOffsetX));
                            }
                            String shadowOffsetY = shadowsBean.getShadowOffsetY();
                            if (!TextUtils.isEmpty(shadowOffsetY)) {
                                shadowValueBean.setShadowOffsetY(Float.parseFloat(shadowOffsetY));
                            }
                            String shadowOpacity = shadowsBean.getShadowOpacity();
                            if (!TextUtils.isEmpty(shadowOpacity)) {
                                // A fractional opacity is multiplied by 100 and truncated: "0.5"
                                // gives 50 and "0.333" gives 33.
                                shadowValueBean.setShadowOpacity((int) (100.0f * Float.parseFloat(shadowOpacity)));
                            }
                            String shadowRadius = shadowsBean.getShadowRadius();
                            if (!TextUtils.isEmpty(shadowRadius)) {
                                shadowValueBean.setShadowRadius(Float.parseFloat(shadowRadius));
                            }
                            shadowValueBeanList.add(shadowValueBean);
                        }
                    }
                    config.setShadowValueBeans(shadowValueBeanList);
                }

                String strokeWidth = bean.getWord().getStrokeWidth();
                if (!TextUtils.isEmpty(strokeWidth)) {
                    config.setTextStokeWidth(context, Float.parseFloat(strokeWidth));
                }

                String textAlignment = bean.getWord().getTextAlignment();
                // Only "0", "1" and "2" change the alignment (normal, center, opposite), and any
                // other value keeps the default. A null value throws, which the outer catch turns
                // into a null result.
                switch (textAlignment) {
                    case "0":
                        config.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                        break;
                    case "1":
                        config.setAlignment(Layout.Alignment.ALIGN_CENTER);
                        break;
                    case "2":
                        config.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                        break;
                }

                // Missing or unparseable colors fall back to a black stroke and white text.
                config.setStokeColor(parseColor(bean.getWord().getStrokeColor(), Color.BLACK));
                config.setColor(parseColor(bean.getWord().getTextColor(), Color.WHITE));
                config.setLetterSpaceByNet(bean.getWord().getWordSpace());
                config.setLineSpacingExtra(bean.getWord().getLineSpace());
                config.setMaxLetter(bean.getWord().getLineMaxTextCount());
                config.setMaxTextSizePixels(bean.getWord().getFontSize());
                // The one font size serves as both maximums and, minus 3, as the minimum: a size
                // of 24 allows 21 to 24.
                config.setRealMaxTextSizePixels(bean.getWord().getFontSize());
                config.setMinTextSizePixels(bean.getWord().getFontSize() - 3.0f);
                // An entry that fails to parse becomes white. Fewer than two colors leave the
                // shader unset, while the gradient direction is always applied.
                int[] gradientColors = new int[bean.getWord().getGradientColors().size()];
                for (int i = 0; i < bean.getWord().getGradientColors().size(); i++) {
                    gradientColors[i] = parseColor((String) bean.getWord().getGradientColors().get(i), Color.WHITE);
                }
                if (gradientColors.length >= 2) {
                    config.setShaderColor(gradientColors);
                }
                config.setShaderDirection(bean.getWord().getGradientValue());

                // Two separate angles are read: the word-level one feeds setTextAngle and the
                // bean-level one feeds setAngle, and each is skipped when empty.
                String textAngle = bean.getWord().getAngle();
                if (!TextUtils.isEmpty(textAngle)) {
                    config.setTextAngle(Float.parseFloat(textAngle));
                }

                String modelAngle = bean.getAngle();
                if (!TextUtils.isEmpty(modelAngle)) {
                    config.setAngle(Float.parseFloat(modelAngle));
                }

                // The caller's text (a draft's) wins over the template's own text, both for drawing
                // and for the text field that the next draft saves.
                sticker.setText(text == null ? bean.getWord().getText() : text);
                // Unlike the setText call, this field falls back to an empty string when both the
                // caller's text and the template's are null.
                sticker.text = text != null ? text : bean.getWord().getText() != null ? bean.getWord().getText() : "";

                return sticker;
            }else {
                return null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike createTextSticker, parse, font and number errors propagate to the caller. A
     * description without a background rect yields null and leaves location untouched. On success
     * location is overwritten with the sticker's position in view pixels.
     */
    public static EditableSticker createTemplateSticker(Context context,
                                                        String json,
                                                        Drawable resource,
                                                        String fontPath,
                                                        StickerView stickerView,
                                                        PointF location,
                                                        String configPath) throws Exception {
        EditableSticker sticker = null;
        TextBean dataBean = new Gson().fromJson(json, TextBean.class);
        RectF bgRect = dataBean.getBgRect();
        if(bgRect != null){
            RectF imgRect = dataBean.getImgRect();
            RectF textRect = dataBean.getTextRect();
            float baseViewWidth;
            // A dimension comes from the user image when it is nonzero, otherwise from the view.
            // The height is then capped at the width, and that capped height is the only scale
            // base used below, for both axes.
            if (stickerView.getUserImgWidth() == 0) {
                baseViewWidth = (float) stickerView.getWidth();
            } else {
                baseViewWidth = (float) stickerView.getUserImgWidth();
            }

            float baseViewHeight;
            if (stickerView.getUserImgHeigh() == 0) {
                baseViewHeight = (float) stickerView.getHeight();
            } else {
                baseViewHeight = (float) stickerView.getUserImgHeigh();
            }
            if(baseViewHeight > baseViewWidth){
                baseViewHeight = baseViewWidth;
            }
            // Right and bottom of both rects are used as sizes, not edges. With imgRect at (10,20)
            // and textRect left 30, top 50, right 100, bottom 40, the text area becomes Rect(20,
            // 30, 120, 70) relative to the image, and imageW and imageH come from imgRect.right
            // and imgRect.bottom.
            int imageW = (int) imgRect.right;
            int imageH = (int) imgRect.bottom;
            int left = (int) (textRect.left - imgRect.left);
            int right = (int) (left + textRect.right);
            int top = (int) (textRect.top - imgRect.top);
            int bottom = (int) (top + textRect.bottom);
            sticker = new EditableSticker(context, configPath).setWidth(imageW).setHeight(imageH).setImage(resource, new Rect(left, top, right, bottom));
            // An empty template text shows a fixed prompt as the placeholder.
            sticker.placeholder = TextUtils.isEmpty(dataBean.getWord().getText()) ? "Please enter text" : dataBean.getWord().getText();
            sticker.text = TextUtils.isEmpty(null) ? TextUtils.isEmpty(dataBean.getWord().getText()) ? "Please enter text" : dataBean.getWord().getText() : null;
            sticker.hasText = !TextUtils.isEmpty(null) && !((String) null).equals(dataBean.getWord().getText());

            PaintConfig config = sticker.getPaintConfig();
            // The font load is not wrapped in a try here, so any exception it raises leaves the
            // method.
            if(!TextUtils.isEmpty(fontPath)){
                Typeface typeface = Typeface.createFromFile(fontPath);
                config.setTypeface(typeface);
            }

            // The single top-level shadow fields are written alongside the per-shadow list built
            // below.
            String shadowOffsetX = dataBean.getWord().getShadowOffsetX();
            if(!TextUtils.isEmpty(shadowOffsetX)){
                config.setShadowX2Px(Float.parseFloat(shadowOffsetX));
            }

            String shadowOffsetY = dataBean.getWord().getShadowOffsetY();
            if(!TextUtils.isEmpty(shadowOffsetY)){
                config.setShadowY2Px(Float.parseFloat(shadowOffsetY));
            }

            config.setShadowRadius(dataBean.getWord().getShadowRadius());

            String strokeWidth = dataBean.getWord().getStrokeWidth();
            if(!TextUtils.isEmpty(strokeWidth)){
                config.setTextStokeWidth(context, Float.parseFloat(strokeWidth));
            }
            String textAlignment = dataBean.getWord().getTextAlignment();
            // Uses the same mapping as createTextSticker, but here a null alignment throws out to
            // the caller.
            switch (textAlignment){
                case "0":
                    config.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                    break;
                case "1":
                    config.setAlignment(Layout.Alignment.ALIGN_CENTER);
                    break;
                case "2":
                    config.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                    break;
            }

            //----------------- set shadow list ------------------------
            List<TextBean.ShadowsBean> shadowsBeen = dataBean.getWord().getShadows();
            List<PaintConfig.ShadowValueBean> shadowValueBeanList = new ArrayList<>();
            if(shadowsBeen != null){
                for (int j = 0; j < shadowsBeen.size(); j++) {
                    TextBean.ShadowsBean shadowsBean = shadowsBeen.get(j);
                    if(shadowsBean != null){
                        PaintConfig.ShadowValueBean shadowValueBean = new PaintConfig.ShadowValueBean();
                        shadowValueBean.setShadowColor(parseColor(shadowsBean.getShadowColor(), Color.TRANSPARENT));
                        String tmpshadowOffsetX = shadowsBean.getShadowOffsetX();
                        if(!TextUtils.isEmpty(tmpshadowOffsetX)){
                            shadowValueBean.setShadowOffsetX(Float.parseFloat(tmpshadowOffsetX));
                        }
                        String tmpshadowOffsetY = shadowsBean.getShadowOffsetY();
                        if(!TextUtils.isEmpty(tmpshadowOffsetY)){
                            shadowValueBean.setShadowOffsetY(Float.parseFloat(tmpshadowOffsetY));
                        }
                        String shadowOpacity = shadowsBean.getShadowOpacity();
                        if(!TextUtils.isEmpty(shadowOpacity)){
                            shadowValueBean.setShadowOpacity((int) (Float.parseFloat(shadowOpacity) * 100));
                        }
                        String shadowRadius = shadowsBean.getShadowRadius();
                        if(!TextUtils.isEmpty(shadowRadius)){
                            shadowValueBean.setShadowRadius(Float.parseFloat(shadowRadius));
                        }
                        shadowValueBeanList.add(shadowValueBean);
                    }
                }
                config.setShadowValueBeans(shadowValueBeanList);
            }


            //--------------------- set other color------------------------------
            config.setStokeColor(parseColor(dataBean.getWord().getStrokeColor(), Color.BLACK));
            config.setColor(parseColor(dataBean.getWord().getTextColor(), Color.WHITE));
            config.setShadowColor(parseColor(dataBean.getWord().getShadowColor(), Color.TRANSPARENT));

            // The top-level opacity uses the same ×100 truncation as the list entries: "0.8" gives
            // 80.
            String shadowOpacity = dataBean.getWord().getShadowOpacity();
            if(!TextUtils.isEmpty(shadowOpacity)){
                config.setShadowAlpha((int) (Float.parseFloat(shadowOpacity) * 100));
            }

            config.setLetterSpaceByNet(dataBean.getWord().getWordSpace());
            config.setLineSpacingExtra(dataBean.getWord().getLineSpace());
            config.setMaxLetter(dataBean.getWord().getLineMaxTextCount());
            // Unlike createTextSticker, the maximum size, the real maximum and the minimum come
            // from three separate fields.
            config.setMaxTextSizePixels(dataBean.getWord().getFontSize());
            config.setRealMaxTextSizePixels(dataBean.getWord().getMaxFontSize());
            config.setMinTextSizePixels(dataBean.getWord().getMinFontSize());

            int[] gradientColors = new int[dataBean.getWord().getGradientColors().size()];
            for (int i = 0; i < dataBean.getWord().getGradientColors().size(); i++) {
                gradientColors[i] = parseColor((String) dataBean.getWord().getGradientColors().get(i), Color.WHITE);
            }
            if(gradientColors.length >= 2){
                config.setShaderColor(gradientColors);
            }
            config.setShaderDirection(dataBean.getWord().getGradientValue());

            String angle = dataBean.getWord().getAngle();
            if(!TextUtils.isEmpty(angle)){
                config.setTextAngle(Float.parseFloat(angle));
            }
            String angle1 = dataBean.getAngle();
            if(!TextUtils.isEmpty(angle1)){
                config.setAngle(Float.parseFloat(angle1));
            }

            sticker.updateLayout();
            // The view base is divided by the background width: a 540-wide background on a base of
            // 1080 gives scaleFactor 2.
            float ratio = 1f / bgRect.width();
            sticker.scaleFactor = baseViewHeight * ratio;
            sticker.locationXType = dataBean.getWord().getLocationXType();
            sticker.locationYType = dataBean.getWord().getLocationYType();
            // Scales the image origin into view pixels, with both axes multiplied by the same
            // capped height. For example, imgRect.left 100 on a 500-wide background with a base of
            // 1000 gives x = 200.
            location.set(new PointF((imgRect.left / bgRect.width()) * baseViewHeight, (imgRect.top / bgRect.height()) * baseViewHeight));
        }
        return sticker;
    }


    /**
     * The bitmap takes targetSize as given rather than the sticker's own size, and a null sticker
     * yields null.
     */
    public static Bitmap renderTextBitmap(TextInputCallback sticker, Point targetSize) {
        if (sticker == null) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(targetSize.x, targetSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        sticker.draw(canvas, false);
        return b;
    }

    /**
     * Adds a missing '#' before parsing, so "FF0000" and "#FF0000" both give red. Null, empty or
     * unparseable input returns def.
     */
    private static int parseColor(String s, int def) {
        if (!TextUtils.isEmpty(s)) {
            if (!s.startsWith("#")) {
                s = "#" + s;
            }
            try {
                return Color.parseColor(s);
            } catch (Exception e) {
                return def;
            }
        }
        return def;
    }
}
