/*
 * Plain mutable holder for app-wide settings: version and URL strings, an appCheck flag, a
 * timestamp, an AdSwitchBean and two int fields. It has only getters and setters and no parceling
 * or serialization of its own, so unset fields keep Java defaults: null, false or 0.
 */
package com.belribex.templateandroid.entity;

public class GlobalConfigBean {
    private String latestAppVer;
    private String helpUrl;
    private boolean appCheck;
    private long nowTs;
    private AdSwitchBean adSwitch;
    /**
     * Both can-fields are ints, not booleans. Nothing here limits their range, so the meaning of
     * each value is left to the code that reads them.
     */
    private int canFeedbackTemplate;
    private int canShareTemplate;
    private String shareUrl;

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getLatestAppVer() {
        return latestAppVer;
    }

    public void setLatestAppVer(String latestAppVer) {
        this.latestAppVer = latestAppVer;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public boolean isAppCheck() {
        return appCheck;
    }

    public void setAppCheck(boolean appCheck) {
        this.appCheck = appCheck;
    }

    public long getNowTs() {
        return nowTs;
    }

    public void setNowTs(long nowTs) {
        this.nowTs = nowTs;
    }

    public AdSwitchBean getAdSwitch() {
        return adSwitch;
    }

    public void setAdSwitch(AdSwitchBean adSwitch) {
        this.adSwitch = adSwitch;
    }

    public int getCanFeedbackTemplate() {
        return canFeedbackTemplate;
    }

    public void setCanFeedbackTemplate(int canFeedbackTemplate) {
        this.canFeedbackTemplate = canFeedbackTemplate;
    }

    public int getCanShareTemplate() {
        return canShareTemplate;
    }

    public void setCanShareTemplate(int canShareTemplate) {
        this.canShareTemplate = canShareTemplate;
    }
}
