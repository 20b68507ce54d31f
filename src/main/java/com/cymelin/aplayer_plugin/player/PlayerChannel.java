/*
 * Registers the "aplayer_plugin" method channel and the "aplayer_plugin/event" event channel with
 * one shared handler, plus the "AplayerView" view factory. createPlayer builds a PlayerWrapper
 * whose PlayerListener receives this channel, applies an optional cache config and returns the new
 * pid. Every other method looks up a wrapper by the call's pid argument and drives its AliPlayer.
 * The event sink set by onListen is exposed through get_sink and is null before listening starts
 * and after it is cancelled.
 */
package com.cymelin.aplayer_plugin.player;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.IPlayer;
import com.aliyun.player.nativeclass.CacheConfig;
import com.cymelin.aplayer_plugin.AplayerPlugin;
import com.cymelin.aplayer_plugin.Utils;
import com.taobao.LangUtils;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;

/**
 * APlayer
 */
public class PlayerChannel implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Set in registerWith right after construction; onMethodCall relies on it for the application
     * context.
     */
    private PluginRegistry.Registrar registrar;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final PlayerChannel channel = new PlayerChannel();
        channel.registrar = registrar;
        new MethodChannel(registrar.messenger(), "aplayer_plugin").setMethodCallHandler(channel);
        new EventChannel(registrar.messenger(), "aplayer_plugin/event").setStreamHandler(channel);
        AplayerViewFactory factory = new AplayerViewFactory();
        registrar.platformViewRegistry().registerViewFactory("AplayerView", factory);
    }

    /**
     * Current event stream sink; replaced on each onListen and cleared on onCancel.
     */
    private EventChannel.EventSink _sink;

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        _sink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        _sink = null;
    }

    EventChannel.EventSink get_sink() {
        return _sink;
    }

    /**
     * Logs the message as an error, then fails the call with a fixed code and name, passing the
     * message as details.
     */
    private static void errorResp(MethodChannel.Result result, String msg) {
        LangUtils.reportError(AplayerPlugin.class.getSimpleName(), msg);
        result.error(
                "536936960",
                "ERROR_SERVER_VOD_UNKNOWN",
                msg);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The only method that needs no pid; it creates the wrapper that later calls address by
        // pid.
        if (call.method.equals("createPlayer")) {
            LangUtils.d("APlayer[-]", "call:" + call.method);
            PlayerWrapper pw = PlayerWrapper.create(registrar.context());
            pw.setListener(new PlayerListener(pw, this));
            AliPlayer player = pw.getPlayer();
            CacheConfig cacheConfig = Utils.parseCacheConfig(call, registrar.context());
            // A null config leaves the player's cache settings untouched.
            if (null != cacheConfig)
                player.setCacheConfig(cacheConfig);
            result.success(pw.getPid());
        } else {
            String pid = call.argument("pid");
            String prefix = "APlayer[" + pid + "]";
            // Logs each pid-addressed call with its method name and a compacted form of its
            // arguments.
            LangUtils.d(
                    prefix,
                    String.format(
                            "call:%s:%s",
                            call.method,
                            LangUtils.compactString(
                                    call.arguments,
                                    Arrays.asList("title", "url", "vid", "track", "ms", "rate"),
                                    null
                            )
                    )
            );
            PlayerWrapper pw = PlayerWrapper.get(pid);
            // An unknown pid fails with code INVALID and the pid as details, before any method is
            // dispatched.
            if (pw == null) {
                result.error(
                        "INVALID",
                        "bad pid for " + call.method,
                        pid
                );
            } else {
                switch (call.method) {
                    case "setSource":
                        // A false result from setSource is reported as an error instead of
                        // success.
                        if (pw.setSource(Utils.parseSource(call))) {
                            result.success(true);
                        } else {
                            errorResp(result, "vid / uid is required for setSource");
                        }
                        break;
                    case "prepare":
                        pw.getPlayer().prepare();
                        result.success(true);
                        break;
                    case "start":
                        pw.getPlayer().start();
                        result.success(true);
                        break;
                    case "pause":
                        pw.getPlayer().pause();
                        result.success(true);
                        break;
                    case "stop":
                        pw.getPlayer().stop();
                        result.success(true);
                        break;
                    case "release":
                        // Releases through the static registry by pid, not through pw.
                        PlayerWrapper.release(pid);
                        result.success(true);
                        break;
                    case "selectTrack": {
                        // The track index arrives as a string, and selectTrack's result is
                        // returned to Dart as is.
                        String trackInfoIndex = call.argument("track");
                        if (trackInfoIndex != null) {
                            result.success(pw.selectTrack(trackInfoIndex));
                        } else {
                            errorResp(result, "trackInfoIndex for selectTrack is null");
                        }
                        break;
                    }
                    case "seekTo": {
                        Number ms = call.argument("ms");
                        if (ms != null) {
                            // longValue accepts an int or a long from Dart, for example 1500 for
                            // 1.5 s; the seek is accurate rather than to a keyframe.
                            pw.getPlayer().seekTo(ms.longValue(), IPlayer.SeekMode.Accurate);
                            result.success(true);
                        } else {
                            errorResp(result, "ms(millisecond) is required for seekTo");
                        }
                        break;
                    }
                    case "setMute": {
                        String isMute = call.argument("isMute");
                        LangUtils.Log("PlayerChannel", "setMute " + isMute);
                        // isMute is read as a string: only "true", in any letter case, mutes, and
                        // a missing or other value unmutes.
                        if ("true".equalsIgnoreCase(isMute)) {
                            pw.getPlayer().setMute(true);
                        } else {
                            pw.getPlayer().setMute(false);
                        }
                        result.success(true);
                        break;
                    }
                    case "setLoop": {
                        String isLoop = call.argument("isLoop");
                        LangUtils.Log("PlayerChannel", "setLoop " + isLoop);
                        // Same rule as setMute: only "true", in any case, enables looping.
                        if ("true".equalsIgnoreCase(isLoop)) {
                            pw.getPlayer().setLoop(true);
                        } else {
                            pw.getPlayer().setLoop(false);
                        }
                        result.success(true);
                        break;
                    }
                    case "setSpeed": {
                        Number speed = call.argument("rate");
                        if (speed != null) {
                            // The rate is passed on unchanged as a float, for example 1.5 for one
                            // and a half times speed.
                            pw.getPlayer().setSpeed(speed.floatValue());
                            result.success(true);
                        } else {
                            errorResp(result, "rate(0.5 ~ 2) is required for setRate");
                        }
                        break;
                    }
                    default:
                        // Methods not listed above are answered as not implemented.
                        result.notImplemented();
                        break;
                }
            }
        }
    }
}
