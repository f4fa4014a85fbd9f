/*
 * Stand-in for the Umeng share SDK's SHARE_MEDIA platform enum, under the name the app's files use
 * (ShareHelper names it in full, as its own nested SharePlatform hides this one there).
 */
package com.belribex.template;

public enum SharePlatform {
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE
}
