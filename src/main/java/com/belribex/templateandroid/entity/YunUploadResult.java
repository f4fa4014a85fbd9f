package com.belribex.templateandroid.entity;

/**
 * Reply of the file store to an upload; callers read only its HTTP status.
 */
public class YunUploadResult {
}
