/*
 * Passes the FrameSource to the base class and also keeps its own reference to it.
 */
package com.belribex.template;

public final class AnimatedDrawable extends AnimatedDrawableBase {

    private FrameSource source;

    public AnimatedDrawable(FrameSource source) {
        super(source);
        this.source = source;
    }

}
