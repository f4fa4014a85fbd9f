/*
 * Audio encoder type; it adds nothing to EncoderCallbacks.
 */
package com.belribex.template;

public interface AudioEncoder extends EncoderCallbacks {

}
