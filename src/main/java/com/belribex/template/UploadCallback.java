package com.belribex.template;

/**
 * JsonCallback under the name the cloud upload uses.
 */
public class UploadCallback<T> extends JsonCallback<T> {
}
