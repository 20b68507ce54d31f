/* Stand-in for the Aliyun player SDK: one track of a media, built by tests with what they need. */
package com.aliyun.player.nativeclass;

public class TrackInfo {
    private final int index;
    private final String vodDefinition;
    private final int videoBitrate;

    public TrackInfo(int index, String vodDefinition, int videoBitrate) {
        this.index = index;
        this.vodDefinition = vodDefinition;
        this.videoBitrate = videoBitrate;
    }

    public int getIndex() {
        return index;
    }

    public String getVodDefinition() {
        return vodDefinition;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }
}
