/*
 * Drives the player plugin through its method channel and checks what it sends on the event
 * channel. setUp starts the main activity, listens on the event channel, creates a player with
 * cache settings and keeps both its pid and the instance the factory last built. Each test can
 * then call methods by pid and also fire player callbacks directly on that instance. The tests
 * cover source selection, argument checks, event order and payloads, the platform view binding to
 * a pid, and release.
 */
package com.cymelin.aplayer_plugin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;
import com.cymelin.testing.AppTest;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.EventStream;
import io.flutter.embedding.engine.dart.MethodResult;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Dart side drives the player over aplayer_plugin and hears it on aplayer_plugin/event. */
public class PlayerChannelTest extends AppTest {
    /**
     * VOD_ERROR is the error code string the plugin answers with when it rejects a call's
     * arguments.
     */
    private static final String CH = "aplayer_plugin", VOD_ERROR = "536936960";
    private EventStream events;
    private String pid;
    private AliPlayer player;

    @Before
    public void setUp() {
        startMain();
        events = dart().listen(CH + "/event", null);
        // createPlayer answers with the pid. The cache values 300 and 64 are checked against the
        // player's cache config in the first test.
        pid = (String) call(CH, "createPlayer", args("cacheEnable", true, "cacheDuration", 300,
                "cacheMaxSizeMB", 64)).value();
        // Read right after createPlayer, so that player is the one lastCreated returns.
        player = AliPlayerFactory.lastCreated();
    }

    /**
     * Keys and values alternate, so args("a", 1, "b", 2) gives {a=1, b=2}. A repeated key keeps
     * its last value. An odd count throws on kvs[i + 1], and a non-String key fails the cast.
     */
    static Map<String, Object> args(Object... kvs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kvs.length; i += 2) map.put((String) kvs[i], kvs[i + 1]);
        return map;
    }

    /**
     * The pid is put after the given pairs, so it replaces any "pid" passed in kvs.
     */
    private MethodResult on(String method, Object... kvs) {
        Map<String, Object> a = args(kvs);
        a.put("pid", pid);
        return call(CH, method, a);
    }

    /**
     * Creates an AplayerView with view id 1. The tests expect null when the pid is missing or
     * already released.
     */
    private PlatformView view(Object... kvs) {
        return FlutterEngine.instance().platformViewRegistry()
                .create("AplayerView", RuntimeEnvironment.getApplication(), 1, args(kvs));
    }

    /** type, with newState for state changes; every event carries the pid. */
    private List<String> types() {
        // The pid check fails the test if any event belongs to another player.
        List<String> out = new ArrayList<>();
        for (Object e : events.events()) {
            Map<?, ?> m = (Map<?, ?>) e;
            assertEquals(pid, m.get("pid"));
            out.add(m.get("type") + (m.containsKey("newState") ? ":" + m.get("newState") : ""));
        }
        return out;
    }

    @Test
    public void playsFromCreateToRelease() {
        // The int 300 from createPlayer arrives as the long 300 in mMaxDurationS.
        assertTrue(player.getCacheConfig().mEnable);
        assertEquals(300L, player.getCacheConfig().mMaxDurationS);
        assertEquals(64, player.getCacheConfig().mMaxSizeMB);
        // a url wins over a vid
        assertEquals(true, on("setSource", "url", "http://127.0.0.1/v.m3u8", "vid", "v1",
                "region", "r", "playAuth", "a").value());
        // Both a url and vid credentials were given, and the source is a UrlSource with that url.
        assertEquals("http://127.0.0.1/v.m3u8", ((UrlSource) player.getDataSource()).getUri());
        // The duration is set before prepare, so the onPrepared event at index 2 carries 90000.
        player.setDuration(90000);
        on("prepare");
        on("start");
        on("seekTo", "ms", 1500);
        // seekTo's int ms 1500 shows up as position 1500L.
        assertEquals(1500L, player.getPosition());
        // These calls stand in for native callbacks. Position info 2000 becomes onCurrentPosition
        // with ms 2000 at index 5, and one loading call yields begin, progress and end events.
        player.fireInfo(InfoCode.CurrentPosition, 2000);
        player.fireLoading(100, 2f);
        on("pause");
        on("stop");
        // The expected list has no second started state for this start; the next entries come from
        // fireCompletion.
        on("start");
        player.fireCompletion();
        player.fireError(ErrorCode.DOWNLOAD_ERROR_INVALID_ITEM, "bad");
        // Fifteen events, indices 0 to 14: index 2 is onPrepared, 5 is onCurrentPosition and 14 is
        // onError.
        assertEquals(Arrays.asList("onStateChanged:initalized", "onStateChanged:prepared", "onPrepared",
                "onStateChanged:started", "onSeekComplete", "onCurrentPosition", "onLoadingBegin",
                "onLoadingProgress", "onLoadingEnd", "onStateChanged:paused", "onStateChanged:stopped",
                "onStateChanged:completion", "onCompletion", "onStateChanged:error", "onError"), types());
        assertEquals(90000L, ((Map<?, ?>) events.events().get(2)).get("duration"));
        assertEquals(2000L, ((Map<?, ?>) events.events().get(5)).get("ms"));
        // The error code is sent as the enum constant's name.
        assertEquals("DOWNLOAD_ERROR_INVALID_ITEM", ((Map<?, ?>) events.events().get(14)).get("code"));

        // The string "ScaleMode.SCALE_TO_FILL" is turned into IPlayer.ScaleMode.SCALE_TO_FILL on
        // the player the pid names.
        PlatformView view = view("pid", pid, "scaleMode", "ScaleMode.SCALE_TO_FILL");
        assertTrue(view.getView() instanceof SurfaceView);
        assertEquals(IPlayer.ScaleMode.SCALE_TO_FILL, player.getScaleMode());

        // release answers true, and the pid is dropped afterwards, so later calls answer INVALID
        // and a view for it is null.
        assertEquals(true, on("release").value());
        assertTrue(player.isReleased());
        // a released pid is unknown from now on
        assertEquals("INVALID", on("start").errorCode());
        assertNull(view("pid", pid));
    }

    @Test
    public void sourcesAndArgumentsFollowTheRules() {
        // playAuth before STS; STS needs all three credentials; a vid needs its region
        on("setSource", "vid", "v1", "region", "r", "playAuth", "a", "accessKeyId", "k",
                "accessKeySecret", "s", "securityToken", "t");
        // With both playAuth and all three credentials present, the source is a VidAuth.
        assertEquals("a", ((VidAuth) player.getDataSource()).getPlayAuth());
        on("setSource", "vid", "v2", "region", "r", "accessKeyId", "k", "accessKeySecret", "s",
                "securityToken", "t");
        // Without playAuth, the three credentials give a VidSts carrying the token.
        assertEquals("t", ((VidSts) player.getDataSource()).getSecurityToken());
        // The same call without securityToken is rejected.
        assertEquals(VOD_ERROR, on("setSource", "vid", "v3", "region", "r", "accessKeyId", "k",
                "accessKeySecret", "s").errorCode());
        // A vid without region is rejected even though playAuth is present.
        assertEquals(VOD_ERROR, on("setSource", "vid", "v4", "playAuth", "a").errorCode());

        // required arguments; the flags are "true" in any case
        assertEquals(VOD_ERROR, on("seekTo").errorCode());
        // Like seekTo, setSpeed without rate and selectTrack without track are rejected.
        assertEquals(VOD_ERROR, on("setSpeed").errorCode());
        assertEquals(VOD_ERROR, on("selectTrack").errorCode());
        // The double 1.5 from the channel becomes the float 1.5f.
        on("setSpeed", "rate", 1.5);
        assertEquals(1.5f, player.getSpeed(), 0f);
        // "TRUE" and "True" both set the flags, so the string comparison ignores case.
        on("setMute", "isMute", "TRUE");
        on("setLoop", "isLoop", "True");
        assertTrue(player.isMute() && player.isLoop());
        // "1" does not count as true, and a missing isLoop clears the loop flag.
        on("setMute", "isMute", "1");
        on("setLoop");
        assertFalse(player.isMute() || player.isLoop());
        // A view with no pid is not created.
        assertNull(view("scaleMode", "ScaleMode.SCALE_TO_FILL"));
    }

    /** Utils.selectTrack through the player: an exact definition, else the lowest video bitrate; track 0 counts. */
    @Test
    public void selectTrackFallsBackToTheLowestVideoBitrate() {
        // Four tracks: LD 300, SD 600 and HD 1200 at indexes 0 to 2, and AUDIO at index 3, whose
        // third value 0 is the lowest yet is not chosen below.
        player.setMediaInfo(new MediaInfo(Arrays.asList(new TrackInfo(0, "LD", 300),
                new TrackInfo(1, "SD", 600), new TrackInfo(2, "HD", 1200), new TrackInfo(3, "AUDIO", 0))));
        assertEquals(true, on("selectTrack", "track", "HD").value());
        assertEquals(2, player.getSelectedTrack());
        assertEquals(true, on("selectTrack", "track", "2K").value());
        // "2K" matches no definition, so LD, with the lowest value 300, is picked at index 0.
        assertEquals(0, player.getSelectedTrack());
        List<Object> all = events.events();
        // The newest event names the fallback definition.
        assertEquals("LD", ((Map<?, ?>) all.get(all.size() - 1)).get("track"));
        player.setMediaInfo(new MediaInfo(Arrays.asList(new TrackInfo(4, "AUDIO", 0))));
        // With only the AUDIO track there is nothing to fall back to, so the call answers false.
        assertEquals(false, on("selectTrack", "track", "4K").value());
    }
}
