/* Stand-in for the Aliyun player SDK: a VOD source with a play auth, kept as given. */
package com.aliyun.player.source;

public class VidAuth extends VidSourceBase {
    private String vid;
    private String region;
    private String playAuth;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPlayAuth() {
        return playAuth;
    }

    public void setPlayAuth(String playAuth) {
        this.playAuth = playAuth;
    }
}
