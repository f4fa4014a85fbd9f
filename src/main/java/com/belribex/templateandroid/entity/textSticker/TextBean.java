/*
 * Holds the layout and style data for one text sticker, with nested beans for its text styling
 * (WordBean), its image (ImageBean) and a list of shadow layers (ShadowsBean). Geometry arrives as
 * brace-wrapped, comma-separated strings, and three methods turn them into RectF values. getBgRect
 * parses backgroundImageSize and caches the result. getImgRect and getTextRect parse the element's
 * own frame and the word's frame, and fall back to getBgRect when that data is absent or not
 * positive. Parse errors are not caught here; they reach callers as exceptions from
 * Float.parseFloat.
 */
package com.belribex.templateandroid.entity.textSticker;

import android.graphics.RectF;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 相册-文字编辑：文字基本信息对象
 */

public class TextBean implements Serializable {

    /**
     * A fixed version id lets a stored instance still deserialize after compatible edits to the
     * fields; changing it makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = -1785015842130751890L;
    private String angle;
    private String thumbnail;
    private WordBean word;
    /**
     * Position and size of the image, which getImgRect parses from a brace-wrapped list of at
     * least four numbers.
     */
    private String frame;
    private String lock;
    private ImageBean image;
    /**
     * Background dimensions as a brace-wrapped pair read by getBgRect: the first value is the
     * width and the second the height.
     */
    private String backgroundImageSize;
    /**
     * getBgRect fills this cache on its first successful parse and never clears it, so a later
     * call to setBackgroundImageSize does not change the rectangle it returns.
     */
    private transient RectF mBgRect;

    public String getAngle() {
        return angle;
    }

    public void setAngle(String angle) {
        this.angle = angle;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public WordBean getWord() {
        return word;
    }

    public void setWord(WordBean word) {
        this.word = word;
    }

    public String getFrame() {
        return frame;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public ImageBean getImage() {
        return image;
    }

    public void setImage(ImageBean image) {
        this.image = image;
    }

    public String getBackgroundImageSize() {
        return backgroundImageSize;
    }

    public void setBackgroundImageSize(String backgroundImageSize) {
        this.backgroundImageSize = backgroundImageSize;
    }

    /**
     * Returns a rectangle anchored at the origin whose right and bottom edges are the parsed width
     * and height. It returns null when the size is empty, has fewer than two parts, or has a zero
     * or negative value. For example "{750,1334}" loses its braces, splits into "750" and "1334",
     * and yields RectF(0, 0, 750, 1334). A non-numeric part makes Float.parseFloat throw
     * NumberFormatException, which passes through the declared throws clause.
     */
    public RectF getBgRect() throws Exception {
        if (mBgRect != null) {
            return mBgRect;
        }

        String bgSize = getBackgroundImageSize();
        if (!TextUtils.isEmpty(bgSize)) {
            // Only the brace characters are stripped, so spaces stay in the parts;
            // Float.parseFloat accepts them because it trims its input. Parts beyond the second
            // are ignored.
            String[] args = bgSize.replace("{", "").replace("}", "").split(",");
            if (args != null && args.length >= 2) {
                float width = Float.parseFloat(args[0]);
                float height = Float.parseFloat(args[1]);
                // Only a positive size is cached, so a size that fails this check is parsed again
                // on every call.
                if (width > 0 && height > 0) {
                    mBgRect = new RectF(0, 0, width, height);
                    return mBgRect;
                }
            }
        }
        return null;
    }

    /**
     * Returns the image's rectangle only when an image with a non-empty name is set and the frame
     * holds four numbers whose third and fourth values are positive. In every other case it
     * returns getBgRect, which may itself be null. For example "{10,20,300,400}" gives RectF(10,
     * 20, 300, 400), while "{10,20,0,400}" falls back to the background.
     */
    public RectF getImgRect() throws Exception {
        if (getImage() != null && !TextUtils.isEmpty(getImage().getName())) {
            String sFrame = getFrame();
            if (!TextUtils.isEmpty(sFrame)) {
                String[] args = sFrame.replace("{", "").replace("}", "").split(",");
                // A frame with fewer than four parts falls through to the background rectangle
                // instead of throwing; any parts after the fourth are ignored.
                if (args != null && args.length >= 4) {
                    float x = Float.parseFloat(args[0]);
                    float y = Float.parseFloat(args[1]);
                    float width = Float.parseFloat(args[2]);
                    float height = Float.parseFloat(args[3]);
                    if (width > 0 && height > 0) {
                        // The four values go to RectF in the order they appear in the frame
                        // string.
                        return new RectF(x, y, width, height);
                    }
                }
            }
        }
        return getBgRect();
    }

    /**
     * Uses the same parsing and fallback as getImgRect, but reads the frame from the word bean and
     * applies no image check. A missing word or an empty word frame goes straight to getBgRect.
     */
    public RectF getTextRect() throws Exception {
        if (getWord() != null && !TextUtils.isEmpty(getWord().getFrame())) {
            String sFrame = getWord().getFrame();
            if (!TextUtils.isEmpty(sFrame)) {
                String[] args = sFrame.replace("{", "").replace("}", "").split(",");
                if (args != null && args.length >= 4) {
                    float x = Float.parseFloat(args[0]);
                    float y = Float.parseFloat(args[1]);
                    float width = Float.parseFloat(args[2]);
                    float height = Float.parseFloat(args[3]);
                    if (width > 0 && height > 0) {
                        return new RectF(x, y, width, height);
                    }
                }
            }
        }
        return getBgRect();
    }


    /**
     * Holds the text and its styling. getTextRect reads only its frame; this class only stores and
     * returns the other values.
     */
    public static class WordBean implements Serializable {
        private static final long serialVersionUID = -8800683510533487911L;
        private String angle;
        /**
         * Text area as a brace-wrapped list of x, y and two size values, which getTextRect parses.
         */
        private String frame;
        private String text;
        private float wordSpace;
        private float lineSpace;
        private float fontSize;
        private float maxFontSize;
        private float minFontSize;
        private String fontName;
        private String textColor;
        private int lineMaxTextCount;
        private String strokeColor;
        private String strokeWidth;
        private String textAlignment;
        /**
         * The element type is left open, so callers must cast the entries themselves.
         */
        private List<?> gradientColors;
        private String gradientValue;
        private String shadowOpacity;
        private String shadowOffsetX;
        /**
         * This value is a float here, whereas every per-layer value in ShadowsBean is a string.
         */
        private float shadowRadius;
        private String shadowColor;
        private String shadowOffsetY;
        private int cases;
        private int characters;
        private int locationXType;
        private int locationYType;
        /**
         * A list of shadow layers held alongside the single set of shadow fields above; nothing in
         * this class combines the two.
         */
        private List<ShadowsBean> shadows;

        public float getShadowRadius() {
            return shadowRadius;
        }

        public void setShadowRadius(float shadowRadius) {
            this.shadowRadius = shadowRadius;
        }

        public String getTextAlignment() {
            return textAlignment;
        }

        public void setTextAlignment(String textAlignment) {
            this.textAlignment = textAlignment;
        }

        public String getFrame() {
            return frame;
        }

        public void setFrame(String frame) {
            this.frame = frame;
        }

        public String getStrokeColor() {
            return strokeColor;
        }

        public void setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
        }

        public float getWordSpace() {
            return wordSpace;
        }

        public void setWordSpace(float wordSpace) {
            this.wordSpace = wordSpace;
        }

        public String getTextColor() {
            return textColor;
        }

        public void setTextColor(String textColor) {
            this.textColor = textColor;
        }

        public String getAngle() {
            return angle;
        }

        public void setAngle(String angle) {
            this.angle = angle;
        }

        public String getGradientValue() {
            return gradientValue;
        }

        public void setGradientValue(String gradientValue) {
            this.gradientValue = gradientValue;
        }

        public String getShadowOpacity() {
            return shadowOpacity;
        }

        public void setShadowOpacity(String shadowOpacity) {
            this.shadowOpacity = shadowOpacity;
        }

        public String getShadowOffsetX() {
            return shadowOffsetX;
        }

        public void setShadowOffsetX(String shadowOffsetX) {
            this.shadowOffsetX = shadowOffsetX;
        }

        public String getShadowColor() {
            return shadowColor;
        }

        public void setShadowColor(String shadowColor) {
            this.shadowColor = shadowColor;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public float getLineSpace() {
            return lineSpace;
        }

        public void setLineSpace(float lineSpace) {
            this.lineSpace = lineSpace;
        }

        public float getFontSize() {
            return fontSize;
        }

        public void setFontSize(float fontSize) {
            this.fontSize = fontSize;
        }

        public String getShadowOffsetY() {
            return shadowOffsetY;
        }

        public void setShadowOffsetY(String shadowOffsetY) {
            this.shadowOffsetY = shadowOffsetY;
        }

        public String getFontName() {
            return fontName;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public String getStrokeWidth() {
            return strokeWidth;
        }

        public void setStrokeWidth(String strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public int getLineMaxTextCount() {
            return lineMaxTextCount;
        }

        public void setLineMaxTextCount(int lineMaxTextCount) {
            this.lineMaxTextCount = lineMaxTextCount;
        }

        public List<?> getGradientColors() {
            return gradientColors;
        }

        public void setGradientColors(List<?> gradientColors) {
            this.gradientColors = gradientColors;
        }

        public float getMaxFontSize() {
            return maxFontSize;
        }

        public void setMaxFontSize(float maxFontSize) {
            this.maxFontSize = maxFontSize;
        }

        public float getMinFontSize() {
            return minFontSize;
        }

        public void setMinFontSize(float minFontSize) {
            this.minFontSize = minFontSize;
        }

        public int getLocationXType() {
            return locationXType;
        }

        public void setLocationXType(int locationXType) {
            this.locationXType = locationXType;
        }

        public int getLocationYType() {
            return locationYType;
        }

        public void setLocationYType(int locationYType) {
            this.locationYType = locationYType;
        }

        public int getCharacters() {
            return characters;
        }

        public void setCharacters(int characters) {
            this.characters = characters;
        }

        public int getCases() {
            return cases;
        }

        public void setCases(int cases) {
            this.cases = cases;
        }

        public List<ShadowsBean> getShadows() {
            return shadows;
        }

        public void setShadows(List<ShadowsBean> shadows) {
            this.shadows = shadows;
        }
    }


    /**
     * getImgRect uses only the name: if it is null or empty, getImgRect ignores the frame and
     * returns the background rectangle.
     */
    public static class ImageBean implements Serializable {

        private static final long serialVersionUID = 2432426909412988839L;
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * One shadow layer. Every value, including the numeric ones, is kept as a string, so callers
     * must parse them before use.
     */
    public static class ShadowsBean implements Serializable {
        private static final long serialVersionUID = 5715270567452785715L;
        private String shadowRadius;
        private String shadowOpacity;
        private String shadowOffsetX;
        private String shadowColor;
        private String shadowOffsetY;

        public String getShadowRadius() {
            return shadowRadius;
        }

        public void setShadowRadius(String shadowRadius) {
            this.shadowRadius = shadowRadius;
        }

        public String getShadowOpacity() {
            return shadowOpacity;
        }

        public void setShadowOpacity(String shadowOpacity) {
            this.shadowOpacity = shadowOpacity;
        }

        public String getShadowOffsetX() {
            return shadowOffsetX;
        }

        public void setShadowOffsetX(String shadowOffsetX) {
            this.shadowOffsetX = shadowOffsetX;
        }

        public String getShadowColor() {
            return shadowColor;
        }

        public void setShadowColor(String shadowColor) {
            this.shadowColor = shadowColor;
        }

        public String getShadowOffsetY() {
            return shadowOffsetY;
        }

        public void setShadowOffsetY(String shadowOffsetY) {
            this.shadowOffsetY = shadowOffsetY;
        }

    }
}
