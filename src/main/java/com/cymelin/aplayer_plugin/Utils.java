/*
 * Turns Flutter method-call arguments into Aliyun player objects: a play source, a cache
 * configuration and a chosen track index. It also reads the vid back out of a source. The methods
 * share no state. The downloader channel and downloaders call them to build and refresh sources
 * and to pick a track once media info is known.
 */
package com.cymelin.aplayer_plugin;

import android.content.Context;

import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.SourceBase;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;
import com.taobao.LangUtils;

import io.flutter.plugin.common.MethodCall;

public class Utils {
    /**
     * Builds the source from the call's arguments. A url wins over everything else. Without a url,
     * both vid and region are needed, and then playAuth wins over STS credentials. The method
     * returns null when no url is given and the vid arguments don't complete either form.
     */
    public static SourceBase parseSource(MethodCall call) {
        String vid = call.argument("vid");
        String accessKeyId = call.argument("accessKeyId");
        String accessKeySecret = call.argument("accessKeySecret");
        String region = call.argument("region");
        String securityToken = call.argument("securityToken");
        String title = call.argument("title");
        String playAuth = call.argument("playAuth");
        String url = call.argument("url");
        VidAuth vidAuth;
        VidSts vidSts = null;
        UrlSource urlSource;
        // 优先url
        if (url != null) {
            urlSource = new UrlSource();
            urlSource.setUri(url);
            urlSource.setTitle(title);
            return urlSource;
        }

        if (null != vid && region != null) {
            if (playAuth != null) {
                //如果playAuth不为空，则表示使用vidAuth方式
                vidAuth = new VidAuth();
                vidAuth.setVid(vid);
                vidAuth.setRegion(region);
                vidAuth.setPlayAuth(playAuth);
                vidAuth.setTitle(title);
                return vidAuth;
            }
            // STS needs all three credentials; if any is missing, vidSts stays null.
            if (accessKeyId != null && accessKeySecret != null && securityToken != null) {
                vidSts = new VidSts();
                vidSts.setVid(vid);
                vidSts.setAccessKeyId(accessKeyId);
                vidSts.setAccessKeySecret(accessKeySecret);
                vidSts.setRegion(region);
                vidSts.setSecurityToken(securityToken);
                vidSts.setTitle(title);
            }
        }
        return vidSts;
    }

    public enum IfNoTrackMatched {
        MaxVideo,
        MinVideo
    }

    /**
     * Returns the index of the first track whose definition equals track. If none matches, it
     * returns the index of the highest or lowest positive-bitrate video track. For example, with
     * bitrates 800 at index 0 and 1500 at index 1 and no match, MaxVideo gives 1 and MinVideo
     * gives 0. It gives -1 when no track has a positive bitrate, or when strategy is null.
     */
    public static int selectTrack(String track, MediaInfo mediaInfo, IfNoTrackMatched strategy) {
        int maxVideoIndex = -1, maxVideoBitrate = -1;
        int minVideoIndex = -1, minVideoBitrate = Integer.MAX_VALUE;
        for (TrackInfo trackInfo: mediaInfo.getTrackInfos()) {
            if (trackInfo.getVodDefinition().equals(track)) {
                return trackInfo.getIndex();
            }
            int bitrate = trackInfo.getVideoBitrate();
            // Tracks with a zero or negative video bitrate can still match by definition above,
            // but never win the fallback.
            if (bitrate <= 0) continue;
            if (bitrate > maxVideoBitrate) {
                maxVideoBitrate = bitrate;
                maxVideoIndex = trackInfo.getIndex();
            }
            if (bitrate < minVideoBitrate) {
                minVideoBitrate = bitrate;
                minVideoIndex = trackInfo.getIndex();
            }
        }
        return strategy == IfNoTrackMatched.MaxVideo ? maxVideoIndex :
                (strategy == IfNoTrackMatched.MinVideo ? minVideoIndex : -1);
    }

    /**
     * Returns null unless cacheEnable is present and true. Otherwise the cache goes in an
     * "aplayer" folder under the app's cache directory, and duration and size fall back to 0 when
     * absent.
     */
    public static CacheConfig parseCacheConfig(MethodCall call, Context ctx) {
        Boolean cacheEnable = call.argument("cacheEnable");
        if (cacheEnable != null && cacheEnable) {
            CacheConfig cacheConfig = new CacheConfig();
            cacheConfig.mEnable = true;
            // a small number comes from Dart as an Integer, a large one as a Long
            cacheConfig.mMaxDurationS = LangUtils.fallback((Number) call.argument("cacheDuration"), 0L).longValue();
            cacheConfig.mDir = ctx.getCacheDir() + "/aplayer";
            cacheConfig.mMaxSizeMB = LangUtils.fallback((Integer) call.argument("cacheMaxSizeMB"), 0);
            return cacheConfig;
        }
        return null;
    }

    /**
     * Only vid-based sources have a vid; a UrlSource or null gives null.
     */
    public static String getVid(SourceBase source) {
        if (source instanceof VidAuth) {
            return ((VidAuth) source).getVid();
        }
        if (source instanceof VidSts) {
            return ((VidSts) source).getVid();
        }
        return null;
    }
}
