/*
 * Holds the text style of a sticker and applies it to an android Paint in separate passes:
 * fillProperty sets stroke width, colour, alpha, typeface, letter spacing and an optional bitmap
 * fill; fillShadow sets one shadow layer, picked by index from a list of shadow beans or taken
 * from the single shadow fields; fillShader sets a gradient sized to a laid-out StaticLayout. The
 * gradient is built once and cached in mShader until setShaderColor or setShaderDirection clears
 * it. Size limits are kept in pixels, and some setters convert from sp or rescale the value they
 * are given before storing it. Copies come from the copy constructor, which shares the shadow
 * list, or from clone, which gives the copy its own list.
 */
package com.belribex.templateandroid.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Text styling for a sticker: size limits, colours, stroke, shadows, bitmap or gradient fill.
 * Serializable, but the typeface, fill bitmap and cached shader are transient and come back null
 * after deserialization.
 */
public class PaintConfig implements Serializable ,Cloneable{

   private static final long serialVersionUID = 3576262112619320430L;
   /**
    * Stored and returned only; the Context constructor leaves it at 0 and none of the fill methods
    * read it.
    */
   private float realMaxTextSizePixels;
   private float maxTextSizePixels;
   private float minTextSizePixels;
   /**
    * The line spacing values are kept for whoever builds the StaticLayout; none of the fill
    * methods apply them to the paint.
    */
   private float lineSpacingMultiplier = 1.0f;
   private float lineSpacingExtra = 0.0f;
   private int color = 0xff000000;//字体颜色
   private int stokeColor = 0xff000000;//描边颜色
   private int alpha = 255;//字体透明度
   /**
    * Width in pixels, passed to Paint.setStrokeWidth by fillProperty; the paint style is not
    * changed here, so it only shows when the caller draws with a stroke style.
    */
   private float textStokeWidth = 0;//文字描边
   private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
   private transient Typeface mTypeface;//字体
   /**
    * Letter spacing in ems, the unit Paint.setLetterSpacing takes, already scaled by
    * setLetterSpace or setLetterSpaceByNet.
    */
   private float letterSpace;

   //阴影
   private float mShadowX;//阴影偏移x坐标
   private float mShadowY;//阴影偏移y坐标
   private float mShadowRadius;//阴影半径
   private int mShadowColor;//阴影颜色
   /**
    * Shadow opacity as a percentage from 0 to 100, which setShadowAlpha turns into the alpha byte
    * of mShadowColor.
    */
   private int mShadowAlpha;//阴影透明度

   // 文字填充
   private transient Bitmap mFillBitmap;//填充图片
   private Shader.TileMode mFillTileX = Shader.TileMode.CLAMP;
   private Shader.TileMode mFillTileY = Shader.TileMode.CLAMP;
   private int mMaxLetter = 10;//最大显示文字
   private float mAngle;//旋转角度
   private float mTextAngle;//文字旋转角度
   private int mBlur;//模糊系数
   private int mHue;//色相
   /**
    * Gradient colours; while null, fillShader returns at once and leaves the paint's shader as it
    * is.
    */
   private int[] mShaderColor;

   /**
    * Direction code "1" to "5", mapped in fillShader to horizontal, vertical, two diagonals and
    * radial; any other value gives no gradient.
    */
   private String mShaderDirection;
   /**
    * Gradient built by fillShader from the layout it sees first and reused afterwards; set back to
    * null whenever the colours or direction change, so the next call rebuilds it.
    */
   private transient Shader mShader;
   /**
    * Per-layer shadows chosen by index in fillShadow; when the list is empty or null, the single
    * mShadow fields are used instead.
    */
   private List<ShadowValueBean> mShadowValueBeans = new ArrayList<>();

   public PaintConfig(Context context) {
      // Default limits of 6 sp and 30 sp stored in pixels; with scaledDensity 3 these are 18 px
      // and 90 px.
      minTextSizePixels = convertSpToPx(context, 6);
      maxTextSizePixels = convertSpToPx(context, 30);
   }

   /**
    * The shadow bean list is assigned by reference, so adding to it or changing a bean affects
    * both configs, unlike clone, which builds a new list.
    */
   public PaintConfig(PaintConfig config) {
      this.realMaxTextSizePixels = config.realMaxTextSizePixels;
      this.maxTextSizePixels = config.maxTextSizePixels;
      this.minTextSizePixels = config.minTextSizePixels;
      this.lineSpacingMultiplier = config.lineSpacingMultiplier;
      this.lineSpacingExtra = config.lineSpacingExtra;
      this.letterSpace = config.letterSpace;
      this.color = config.color;
      this.alpha = config.alpha;
      this.textStokeWidth = config.textStokeWidth;
      this.alignment = config.alignment;
      this.stokeColor = config.stokeColor;
      this.mTypeface = config.mTypeface;
      this.mShadowX = config.mShadowX;
      this.mShadowY = config.mShadowY;
      this.mShadowRadius = config.mShadowRadius;
      this.mShadowColor = config.mShadowColor;
      this.mShadowAlpha = config.mShadowAlpha;
      this.mFillBitmap = config.mFillBitmap;
      this.mFillTileX = config.mFillTileX;
      this.mFillTileY = config.mFillTileY;
      this.mMaxLetter = config.mMaxLetter;
      this.mAngle = config.mAngle;
      this.mTextAngle = config.mTextAngle;
      this.mBlur = config.mBlur;
      this.mHue = config.mHue;
      this.mShadowValueBeans = config.mShadowValueBeans;
   }

   public float getRealMaxTextSizePixels() {
      return realMaxTextSizePixels;
   }

   public void setRealMaxTextSizePixels(float realMaxTextSizePixels) {
      this.realMaxTextSizePixels = realMaxTextSizePixels;
   }

   public float getMaxTextSizePixels() {
      return maxTextSizePixels;
   }

   public PaintConfig setMaxTextSizePixels(float maxTextSizePixels) {
      this.maxTextSizePixels = maxTextSizePixels;
      return this;
   }

   public float getMinTextSizePixels() {
      return minTextSizePixels;
   }

   public PaintConfig setMinTextSizePixels(float minTextSizePixels) {
      this.minTextSizePixels = minTextSizePixels;
      return this;
   }

   public float getLineSpacingMultiplier() {
      return lineSpacingMultiplier;
   }

   public PaintConfig setLineSpacingMultiplier(float lineSpacingMultiplier) {
      this.lineSpacingMultiplier = lineSpacingMultiplier;
      return this;
   }

   public float getLineSpacingExtra() {
      return lineSpacingExtra;
   }

   public PaintConfig setLineSpacingExtra(float lineSpacingExtra) {
      this.lineSpacingExtra = lineSpacingExtra;
      return this;
   }

   public Layout.Alignment getAlignment() {
      return alignment;
   }

   public PaintConfig setAlignment(Layout.Alignment alignment) {
      this.alignment = alignment;
      return this;
   }

   private float convertSpToPx(Context context, float sp) {
      // scaledDensity includes the user's font scale, so sp values follow the system text size
      // setting.
      return sp * context.getResources().getDisplayMetrics().scaledDensity;
   }

   public static int dip2px(Context context, float dpValue) {
      final float scale = context.getResources().getDisplayMetrics().density;
      // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
      // density 2.75 gives 27.5 + 0.5 = 28.
      return (int) (dpValue * scale + 0.5f);
   }

   public static int px2dip(Context context, float pxValue) {
      final float scale = context.getResources().getDisplayMetrics().density;
      // Same rounding the other way: 28 px at density 2.75 gives about 10.18 + 0.5, truncated to
      // 10.
      return (int) (pxValue / scale + 0.5f);
   }

   public int getColor() {
      return color;
   }

   public PaintConfig setColor(int color) {
      this.color = color;
      return this;
   }

   public int getAlpha() {
      return alpha;
   }

   public PaintConfig setAlpha(int alpha) {
      this.alpha = alpha;
      return this;
   }

   public float getTextStokeWidth() {
      return textStokeWidth;
   }

   public float getTextStokeWidth2Px(Context context) {
      // Passes the stored pixel width through px2dip, so the result is a whole number; 6 px at
      // density 3 returns 2.0.
      return px2dip(context, textStokeWidth);
   }

   public PaintConfig setTextStokeWidth(Context context, float textStokeWidth) {
      this.textStokeWidth = textStokeWidth;
      return this;
   }

   public int getStokeColor() {
      return stokeColor;
   }

   public PaintConfig setStokeColor(int stokeColor) {
      this.stokeColor = stokeColor;
      return this;
   }

   public Typeface getTypeface() {
      return mTypeface;
   }

   public PaintConfig setTypeface(Typeface typeface) {
      this.mTypeface = typeface;
      return this;
   }

   public float getShadowX() {
      return mShadowX;
   }

   public PaintConfig setShadowX(Context context, float shadowX) {
      // Reads the offset as sp and stores it in pixels; setShadowX2Px stores a pixel value as
      // given.
      this.mShadowX = convertSpToPx(context, shadowX);
      return this;
   }

   public PaintConfig setShadowX2Px(float shadowX) {
      this.mShadowX = shadowX;
      return this;
   }

   public PaintConfig setShadowY2Px(float shadowY) {
      this.mShadowY = shadowY;
      return this;
   }

   public float getShadowY() {
      return mShadowY;
   }

   public PaintConfig setShadowY(Context context, float shadowY) {
      this.mShadowY = convertSpToPx(context, shadowY);
      return this;
   }

   public float getShadowRadius() {
      return mShadowRadius;
   }

   /**
    * Reads the current offsets, so setShadowX or setShadowY must run first for the minimum to
    * apply: offset (2, 0) with radius 0 stores 1, while offset (0, 0) with radius 0 stores 0.
    */
   public PaintConfig setShadowRadius(float shadowRadius) {
      // 有偏移但半径为0时用最小半径
      if ((getShadowX() != 0 || getShadowY() != 0) && shadowRadius == 0)
         this.mShadowRadius = 1;
      else
         this.mShadowRadius = shadowRadius;
      return this;
   }


   public int getShadowColor() {
      return mShadowColor;
   }

   public PaintConfig setShadowColor(int shadowColor) {
      this.mShadowColor = shadowColor;
      // Resets the opacity percentage to full without touching the alpha byte of the colour passed
      // in; a later setShadowAlpha call rewrites that byte from the percentage.
      mShadowAlpha = 100;
      return this;
   }

   //赋值一些属性
   public void fillProperty(Paint paint) {
      paint.setStrokeWidth(textStokeWidth);
      paint.setColor(color);
      paint.setAlpha(alpha);
      paint.setTypeface(mTypeface);

      // Letter spacing needs API 21; on older devices the paint keeps its own spacing.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
         paint.setLetterSpacing(letterSpace);
      }

      // Only a non-null fill bitmap replaces the paint's shader, and a new BitmapShader is made on
      // each call; otherwise whatever shader the paint already has stays in place.
      if (mFillBitmap != null)
         paint.setShader(new BitmapShader(mFillBitmap, mFillTileX, mFillTileY));
   }

   /**
    * isShadow false clears the layer; otherwise the bean at shadowIndex is applied, falling back
    * to the single shadow fields when there are no beans or the entry is null.
    */
   public void fillShadow(Paint paint, boolean isShadow, int shadowIndex) {
      try {
         if (isShadow) {
            if (mShadowValueBeans != null && mShadowValueBeans.size() > 0) {
               // An index past the last bean clears the layer: with two beans, index 2 draws
               // without shadow.
               if (shadowIndex >= mShadowValueBeans.size()) {
                  paint.clearShadowLayer();
                  return;
               }
               PaintConfig.ShadowValueBean bean = mShadowValueBeans.get(shadowIndex);
               if (bean != null) {
                  // A radius above 25 returns without touching the paint, so any shadow layer set
                  // on it earlier stays in effect.
                  if (bean.getShadowRadius() > 25)
                     return;
                  paint.setShadowLayer(bean.getShadowRadius(), bean.getShadowOffsetX(), bean.getShadowOffsetY(), bean.getShadowColor());
               } else {
                  // A null entry uses the single shadow fields, under the same limit of 25.
                  if (mShadowRadius > 25)
                     return;
                  paint.setShadowLayer(mShadowRadius, mShadowX, mShadowY, mShadowColor);
               }
            } else
               paint.setShadowLayer(mShadowRadius, mShadowX, mShadowY, mShadowColor);
         } else
            paint.clearShadowLayer();
      } catch (Exception e) {
         // Any exception is swallowed, leaving the paint in whatever state it had reached.
         return;
      }


   }

   /**
    * 给渐变填充
    *
    * @param staticLayout 文字布局
    * @param paint        画笔
    * @param isShader     是否打开
    */
   public void fillShader(StaticLayout staticLayout, Paint paint, boolean isShader) {
      // Without colours nothing happens, and the paint's shader is not reset even when isShader is
      // false.
      if (mShaderColor == null)
         return;
      if (isShader) {
         // Sizes are read from the layout only while the cache is empty, so a later call with a
         // different layout reuses the old gradient until the colours or direction are set again.
         if (mShader == null) {
            int lines = staticLayout.getLineCount();
            // Height runs from the top of the first line to the bottom of the last; width is the
            // widest line, e.g. lines of 120 and 80 px give 120.
            float textHeight = staticLayout.getLineBottom(lines - 1) - staticLayout.getLineTop(0);
            float textWidth = 0;
            for (int i = 0; i < lines; ++i) {
               textWidth = Math.max(textWidth, staticLayout.getLineRight(i) - staticLayout.getLineLeft(i));
            }

            //方向
            int mShaderDirection;
            switch (this.mShaderDirection) {
               case "1":
                  mShaderDirection = 0;
                  break;
               case "2":
                  mShaderDirection = 1;
                  break;
               case "3":
                  mShaderDirection = 2;
                  break;
               case "4":
                  mShaderDirection = 3;
                  break;
               case "5":
                  mShaderDirection = 4;
                  break;
               default:
                  mShaderDirection = -1;
            }
            // Coordinates are in the layout's own space from (0, 0), and MIRROR repeats the colour
            // run back and forth past the end points. Case 3 runs from the top-right corner to the
            // bottom-left; case 4 is radial from the text centre with a radius equal to the larger
            // side.
            switch (mShaderDirection) {
               case 0:
                  mShader = new LinearGradient(0, 0, textWidth, 0, mShaderColor, null, Shader.TileMode.MIRROR);
                  break;
               case 1:
                  mShader = new LinearGradient(0, 0, 0, textHeight, mShaderColor, null, Shader.TileMode.MIRROR);
                  break;
               case 2:
                  mShader = new LinearGradient(0, 0, textWidth, textHeight, mShaderColor, null, Shader.TileMode.MIRROR);
                  break;
               case 3:
                  mShader = new LinearGradient(textWidth, 0, 0, textHeight, mShaderColor, null, Shader.TileMode.MIRROR);
                  break;
               case 4:
                  mShader = new RadialGradient(textWidth / 2, textHeight / 2, Math.max(textWidth, textHeight), mShaderColor, null, Shader.TileMode.MIRROR);
                  break;
               default:
                  // An unknown direction returns before setShader, leaving mShader null and the
                  // paint's shader untouched, so every later call tries again.
                  return;
            }
         }
         paint.setShader(mShader);
      } else
         paint.setShader(null);

   }

   public float measureWidth(String text, float text_size) {
      // A fresh anti-aliased paint carries only the given size and the letter spacing, not the
      // typeface or stroke, so the width is measured in the default font.
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setTextSize(text_size);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
         paint.setLetterSpacing(letterSpace);
      }
      return paint.measureText(text);
   }

   public PaintConfig setShadowAlpha(int mShadowAlpha) {
      this.mShadowAlpha = mShadowAlpha;
      //透明度改变了 颜色要改变
      int r = (mShadowColor >> 16) & 0xFF;//获取rgb
      int g = (mShadowColor >> 8) & 0xFF;
      int b = mShadowColor & 0xFF;
      // Scales the percentage to 0–255 and keeps the RGB bytes: 50 gives (int) (0.5 × 255) = 127,
      // 100 gives 255.
      mShadowColor = Color.argb((int) (this.mShadowAlpha / 100.0f * 255), r, g, b);
      return this;
   }

   public int getShadowAlpha() {
      return mShadowAlpha;
   }

   public float getLetterSpace() {
      return letterSpace;
   }

   public PaintConfig setLetterSpace(float letterSpace) {
      // Rescales so that an input of 20 becomes 0.05 em and 40 becomes 0.1 em.
      this.letterSpace = (letterSpace / 20f) * 0.05f;
      return this;
   }


   public PaintConfig setLetterSpaceByNet(float letterSpace) {
      // Same mapping with a divisor of 16: an input of 16 becomes 0.05 em, 32 becomes 0.1 em.
      this.letterSpace = (letterSpace / 16f) * 0.05f;
      return this;
   }


   public Shader.TileMode getFillTileX() {
      return mFillTileX;
   }

   public Bitmap getFillBitmap() {
      return mFillBitmap;
   }

   public PaintConfig setFillBitmap(Bitmap mFillBitmap) {
      this.mFillBitmap = mFillBitmap;
      return this;
   }

   public PaintConfig setFillTileX(Shader.TileMode mFillTileX) {
      this.mFillTileX = mFillTileX;
      return this;
   }

   public Shader.TileMode getFillTileY() {
      return mFillTileY;
   }

   public PaintConfig setFillTileY(Shader.TileMode mFillTileY) {
      this.mFillTileY = mFillTileY;
      return this;
   }

   public int getMaxLetter() {
      return mMaxLetter;
   }

   public void setMaxLetter(int maxLetter) {
      this.mMaxLetter = maxLetter;
   }

   public float getAngle() {
      return mAngle;
   }

   public PaintConfig setAngle(float mAngle) {
      this.mAngle = mAngle;
      return this;
   }

   public float getTextAngle() {
      return mTextAngle;
   }

   public PaintConfig setTextAngle(float mTextAngle) {
      this.mTextAngle = mTextAngle;
      return this;
   }

   public int getBlur() {
      return mBlur;
   }

   public PaintConfig setBlur(int mBlur) {
      this.mBlur = mBlur;
      return this;
   }

   public int getHue() {
      return mHue;
   }

   public PaintConfig setHue(int mHue) {
      this.mHue = mHue;
      return this;
   }

   public PaintConfig setShaderColor(int[] shaderColor) {
      this.mShaderColor = shaderColor;
      // Dropping the cached shader makes fillShader rebuild the gradient with the new colours on
      // its next call.
      this.mShader = null;
      return this;
   }

   public PaintConfig setShaderDirection(String shaderDirection) {
      this.mShaderDirection = shaderDirection;
      this.mShader = null;
      return this;
   }

   public List<PaintConfig.ShadowValueBean> getShadowValueBeans() {
      return mShadowValueBeans;
   }

   public PaintConfig setShadowValueBeans(List<PaintConfig.ShadowValueBean> mShadowValueBeans) {
      this.mShadowValueBeans = mShadowValueBeans;
      return this;
   }

   /**
    * The copy gets its own list of cloned shadow beans. The shader, colour array and bitmap stay
    * shared. On failure the exception is printed and null is returned.
    */
   @Override
   public Object clone() {
      PaintConfig paintConfig = null;
      try {
         // super.clone copies every field shallowly, the transient typeface included; only the
         // shadow list is replaced below.
         paintConfig = (PaintConfig) super.clone();
         if (mShadowValueBeans != null) {
            paintConfig.mShadowValueBeans = new ArrayList<>();
            for (PaintConfig.ShadowValueBean valueBean : mShadowValueBeans) {
               // Each bean is cloned, so changes to the copy's shadows do not reach this config; a
               // bean whose clone fails is added as null, which fillShadow treats as a fall back
               // to the single shadow fields.
               paintConfig.mShadowValueBeans.add((PaintConfig.ShadowValueBean) valueBean.clone());
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
      return paintConfig;
   }

   /**
    * Values for one shadow layer, read by fillShadow when the config holds a list of them; the
    * shallow clone is a full copy because every field is a primitive.
    */
   public static class ShadowValueBean implements Serializable, Cloneable{
       private float shadowRadius;
       private float shadowOpacity;
       private float shadowOffsetX;
       private int shadowColor;
       private float shadowOffsetY;

       public float getShadowRadius() {
           return shadowRadius;
       }

       public void setShadowRadius(float shadowRadius) {

           // As in PaintConfig.setShadowRadius, set the offsets first: a zero radius becomes 1
           // only if an offset is already non-zero.
           if ((shadowOffsetX != 0 || shadowOffsetY != 0) && shadowRadius == 0)
               this.shadowRadius = 1;
           else
               this.shadowRadius = shadowRadius;
       }

       public float getShadowOpacity() {
           return shadowOpacity;
       }

       public void setShadowOpacity(float shadowOpacity) {
           this.shadowOpacity = shadowOpacity;
       }

       public float getShadowOffsetX() {
           return shadowOffsetX;
       }

       public void setShadowOffsetX(float shadowOffsetX) {
           this.shadowOffsetX = shadowOffsetX;
       }

       public int getShadowColor() {
           return shadowColor;
       }

       public void setShadowColor(int shadowColor) {
           this.shadowColor = shadowColor;
       }

       public float getShadowOffsetY() {
           return shadowOffsetY;
       }

       public void setShadowOffsetY(float shadowOffsetY) {
           this.shadowOffsetY = shadowOffsetY;
       }

       @Override
       public Object clone() {
           try {
               return super.clone();
           } catch (Exception e) {
               return null;
           }
       }
   }
}
