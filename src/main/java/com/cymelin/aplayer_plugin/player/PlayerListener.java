/*
 * Receives the native player's callbacks for one PlayerWrapper and forwards each as a map event to
 * the Flutter-side sink held by PlayerChannel. Every event map carries "type" and the wrapper's
 * "pid", plus the key/value pairs the callback passes to send. Values that are not String, Number
 * or Boolean are turned into text, and null values are left out. Nothing is sent, or queued, while
 * the channel has no sink. PlayerWrapper.setListener registers one instance for all of the
 * player's event kinds.
 */
package com.cymelin.aplayer_plugin.player;

import android.media.AudioManager;

import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.taobao.LangUtils;

import java.util.Arrays;
import java.util.HashMap;

class PlayerListener
        implements IPlayer.OnLoadingStatusListener, IPlayer.OnPreparedListener, IPlayer.OnInfoListener, IPlayer.OnCompletionListener, IPlayer.OnErrorListener, IPlayer.OnTrackChangedListener, IPlayer.OnStateChangedListener, IPlayer.OnSeekCompleteListener, IPlayer.OnTrackReadyListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Supplies the pid stamped on every event and the native player queried for the duration.
     */
    private PlayerWrapper player;
    private PlayerChannel channel;

    PlayerListener(PlayerWrapper player, PlayerChannel channel) {
        this.player = player;
        this.channel = channel;
    }

    /**
     * kvs must alternate key then value; an odd count makes kvs[i + 1] read past the end. For
     * example, send("onPrepared", "duration", 5000L) yields {type: "onPrepared", pid: <pid>,
     * duration: 5000}.
     */
    private void send(String type, Object... kvs) {

        // Events raised while no Dart listener is attached are dropped.
        if (channel.get_sink() == null) {
            return;
        }

        HashMap map = new HashMap<>();
        map.put("type", type);
        map.put("pid", player.getPid());

        for (int i = 0; i < kvs.length; i = i + 2) {
            Object v = kvs[i + 1];
            if (v == null) {
                continue;
            }
            // String, Number and Boolean pass through as they are; any other type is sent as its
            // toString text.
            if (!(v instanceof String)) {
                if (!(v instanceof Number) && !(v instanceof Boolean)) {
                    v = v.toString();
                }
            }

            map.put(kvs[i], v);
        }

        // The pid key is left out of the logged text because the log tag already shows it.
        LangUtils.d("APlayer[" + player.getPid() + "]", "send:" + LangUtils.compactString(map, null, Arrays.asList("pid")));
        channel.get_sink().success(map);
    }

    @Override
    public void onCompletion() {
        send("onCompletion");
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        send("onError", "code", errorInfo.getCode(), "msg", errorInfo.getMsg(), "ext", errorInfo.getExtra());
    }

    @Override
    public void onInfo(InfoBean infoBean) {
        // Only AutoPlayStart and CurrentPosition become events. BufferedPosition is ignored on
        // purpose, and any other code is reported as an error rather than forwarded.
        switch (infoBean.getCode()) {
            case AutoPlayStart: {
                send("onAutoPlayStart");
                break;
            }
            case BufferedPosition: {
                // nothing
                break;
            }

            case CurrentPosition: {
                // The position in ms comes from the info's extra value, and the duration is read
                // from the player at that moment.
                send("onCurrentPosition", "ms", infoBean.getExtraValue(), "duration", player.getPlayer().getDuration());
                break;
            }
            default: {
                LangUtils.reportError(PlayerChannel.class.getSimpleName(), "unhandle " + infoBean.getCode());
                break;
            }
        }
    }

    @Override
    public void onLoadingBegin() {
        send("onLoadingBegin");
    }

    @Override
    public void onLoadingProgress(int percent, float netSpeed) {
        // The keys are in the opposite order from the parameters.
        send("onLoadingProgress", "netSpeed", netSpeed, "percent", percent);
    }

    @Override
    public void onLoadingEnd() {
        send("onLoadingEnd");
    }

    @Override
    public void onPrepared() {
        send("onPrepared", "duration", player.getPlayer().getDuration());
    }

    @Override
    public void onChangedSuccess(TrackInfo trackInfo) {
        // Only the VOD definition of the new track is sent.
        send("onTrackChanged", "track", trackInfo.getVodDefinition());
    }

    @Override
    public void onChangedFail(TrackInfo trackInfo, ErrorInfo errorInfo) {
        // The failure event carries neither the track nor the error details.
        send("onTrackChangeFail");
    }

    @Override
    public void onStateChanged(int newState) {
        // Maps the numeric state to the string the Dart side matches on, so spellings such as
        // "initalized" and "unknow" must stay as they are. For example, 3 sends "started", and
        // anything outside 0 to 7 sends "unknow".
        switch (newState) {
            case 0: {
                send("onStateChanged", "newState", "idle");
                break;
            }
            case 1: {
                send("onStateChanged", "newState", "initalized");
                break;
            }
            case 2: {
                send("onStateChanged", "newState", "prepared");
                break;
            }
            case 3: {
                send("onStateChanged", "newState", "started");
                break;
            }
            case 4: {
                send("onStateChanged", "newState", "paused");
                break;
            }
            case 5: {
                send("onStateChanged", "newState", "stopped");
                break;
            }
            case 6: {
                send("onStateChanged", "newState", "completion");
                break;
            }
            case 7: {
                send("onStateChanged", "newState", "error");
                break;
            }
            default: {
                send("onStateChanged", "newState", "unknow");
                break;
            }

        }
    }

    /**
     * Focus changes produce no event.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public void onSeekComplete() {
        send("onSeekComplete");
    }

    @Override
    public void onTrackReady(MediaInfo mediaInfo) {
        // The media info is not forwarded; only the event type is sent.
        send("onTrackReady");
    }
}
