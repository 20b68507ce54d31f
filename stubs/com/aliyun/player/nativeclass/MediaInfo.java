/* Stand-in for the Aliyun player SDK: a media's track list, built by tests (the stand-ins never
 * make one up). */
package com.aliyun.player.nativeclass;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {
    private final List<TrackInfo> trackInfos;

    public MediaInfo(List<TrackInfo> trackInfos) {
        this.trackInfos = trackInfos != null ? trackInfos : new ArrayList<TrackInfo>();
    }

    public List<TrackInfo> getTrackInfos() {
        return trackInfos;
    }
}
