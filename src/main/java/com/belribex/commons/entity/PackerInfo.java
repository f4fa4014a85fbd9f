package com.belribex.commons.entity;

/**
 * The build's distribution channel and starter flag, as ChannelManager reads them from the APK.
 */
public class PackerInfo {

    private String channel;
    private boolean starter;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setStarter(boolean starter) {
        this.starter = starter;
    }
}
