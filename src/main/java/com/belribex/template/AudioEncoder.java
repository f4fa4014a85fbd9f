/*
 * Audio encoder type; it adds nothing to EncoderCallbacks.
 */
package com.belribex.template;

public interface AudioEncoder extends EncoderCallbacks {
    void setInputEnded(boolean inputEnded);

    /** Drains what is left (to the end of the stream once input has ended) and releases. */
    void finish();
}
