/*
 * Receives media button broadcasts and drops any that arrive within 500 ms of the previous one.
 * For each remaining broadcast it sends a name for the key code to a Flutter event sink held in a
 * static field shared by all instances. The two-argument constructor registers the receiver's
 * component with AudioManager as the media button target, and unregisterHeadsetReceiver undoes
 * that.
 */
package com.cymelin.aplayer_plugin.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.taobao.LangUtils;

import io.flutter.plugin.common.EventChannel;

import java.util.Timer;

public class MediaBntReceiver extends BroadcastReceiver {
    /**
     * Static, so every instance, including one made through the no-argument constructor, sends to
     * the sink set last.
     */
    private static EventChannel.EventSink events;
    private Timer timer = new Timer();
    /**
     * Time of the last media button broadcast, accepted or dropped; static, so debouncing applies
     * whichever instance receives.
     */
    private static long lastClickTime;
    private Context context ;
    private static final int FAST_CLICK_DELAY_TIME = 500 ;// 快速点击间隔

    /**
     * Instance the system can create on its own; its context stays null, so only onReceive is
     * usable on it.
     */
    public MediaBntReceiver() {
    }

    public MediaBntReceiver(Context context, EventChannel.EventSink events) {
        this.context = context ;
        // Writes the static sink, replacing the one used by every other instance.
        this.events = events;
        registerHeadsetReceiver() ;
    }

    public static void setEvents(EventChannel.EventSink events){
        MediaBntReceiver.events = events;
    }

    @Override
    public void onReceive(Context context, Intent intent) { //接受广播
        String action = intent.getAction();
        LangUtils.Log("king","createAudioBntReceiver  action " + action );
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Broadcasts without a key event are ignored before the debounce, so they do not update
        // lastClickTime.
        if (keyEvent == null) {
            return;
        }
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // The key event's action is not checked, so the down and up broadcasts of one press
            // both reach this point; the second one, arriving within 500 ms, is dropped.
            if (isDoubleReceiver())return ;
            int keycode = keyEvent.getKeyCode();
            LangUtils.Log("king","createAudioBntReceiver  keycode " + keycode);
            switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    events.success("KEYCODE_HEADSETHOOK");
                    break ;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    events.success("KEYCODE_MEDIA_NEXT");
                    break ;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    events.success("KEYCODE_MEDIA_PREVIOUS");
                    break ;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Pause and play are sent as KEYCODE_PAUSE and KEYCODE_PLAY, without the
                    // MEDIA_ part used for next and previous.
                    events.success("KEYCODE_PAUSE");
                    break ;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    events.success("KEYCODE_PLAY");
                    break ;
                default:
                    // Any other key code is still sent, as an empty string.
                    events.success("");
                    break ;
            }
        }
    }

    public void registerHeadsetReceiver() {
        AudioManager mAudioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ComponentName mComponentName = new ComponentName(context.getPackageName(),MediaBntReceiver.class.getName()) ;
        mAudioManager.registerMediaButtonEventReceiver(mComponentName);
    }

    public void unregisterHeadsetReceiver() {
        AudioManager mAudioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ComponentName mComponentName = new ComponentName(context.getPackageName(),MediaBntReceiver.class.getName()) ;
        mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
    }

    /**
     * Returns true when called within FAST_CLICK_DELAY_TIME of the previous call, for example at
     * 1000 ms and then 1300 ms. Every call records its time, so presses 400 ms apart are all
     * dropped after the first.
     */
    public static boolean isDoubleReceiver() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) < FAST_CLICK_DELAY_TIME) {
            flag = true;
        }
        lastClickTime = curClickTime;
        return flag;
    }


}
