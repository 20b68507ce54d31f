/*
 * Turns a player created earlier into its Flutter platform view. The creation arguments arrive as
 * a map decoded by the standard message codec and name the player by pid. The registered
 * PlayerWrapper is returned as the view itself, after any requested scale mode has been applied to
 * it.
 */
package com.cymelin.aplayer_plugin.player;

import android.content.Context;

import com.aliyun.player.IPlayer;
import com.taobao.LangUtils;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

class AplayerViewFactory extends PlatformViewFactory {

    AplayerViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int viewId, Object args) {
        Map<String, Object> _args = (Map<String, Object>) args;
        Object _pid = _args.get("pid");
        // Without a pid no view is made. An unknown pid is also reported as an error, and both
        // cases return null.
        if (_pid == null) {
            return null;
        }
        String pid = _pid.toString();
        PlayerWrapper pw = PlayerWrapper.get(pid);
        if (pw == null) {
            LangUtils.reportError(
                    AplayerViewFactory.class.getSimpleName(),
                    "create player view with bad pid " + pid
            );
            return null;
        } else {
            initScaleMode(_args, pw);
            return pw;
        }
    }

    private void initScaleMode(Map<String, Object> _args, PlayerWrapper pw) {
        Object scaleMode = _args.get("scaleMode");
        if (scaleMode != null) {
            // The value is matched as a string with a "ScaleMode." prefix, for example
            // "ScaleMode.SCALE_TO_FILL"; any other value leaves the player's scale mode unchanged.
            switch (scaleMode.toString()) {
                case "ScaleMode.SCALE_ASPECT_FIT":
                    pw.getPlayer().setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
                    break;
                case "ScaleMode.SCALE_ASPECT_FILL":
                    pw.getPlayer().setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
                    break;
                case "ScaleMode.SCALE_TO_FILL":
                    pw.getPlayer().setScaleMode(IPlayer.ScaleMode.SCALE_TO_FILL);
                    break;
            }
        }
    }
}
