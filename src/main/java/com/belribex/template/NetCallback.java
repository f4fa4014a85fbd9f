package com.belribex.template;

/**
 * JsonCallback under the name the share code uses.
 */
public class NetCallback<T> extends JsonCallback<T> {
}
