/*
 * Holds three ad-place switches; with no setters, only reflective filling such as JSON parsing
 * sets them, and otherwise each stays false.
 */
package com.belribex.templateandroid.entity;

/**
 * Which ad places the backend switches on.
 */
public class AdSwitchBean {
    private boolean banner;
    private boolean interstitial;
    private boolean setting;

    public boolean isBanner() {
        return banner;
    }

    public boolean isInterstitial() {
        return interstitial;
    }

    public boolean isSetting() {
        return setting;
    }
}
