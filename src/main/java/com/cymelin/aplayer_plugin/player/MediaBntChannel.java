/*
 * Bridges hardware media button presses to a Flutter event stream. When listening starts, a
 * MediaBntReceiver is registered for ACTION_MEDIA_BUTTON broadcasts and with AudioManager as the
 * media button receiver. The receiver then pushes key names into the stream's sink, and cancelling
 * undoes both registrations.
 */
package com.cymelin.aplayer_plugin.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.taobao.LangUtils;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.PluginRegistry;

public class MediaBntChannel implements EventChannel.StreamHandler {
    
    private static final String AUDIO_BNT_CHANNEL = "dumbandshort.flutter.io/AudioBnt" ;
    private MediaBntReceiver audioBntChangeReceiver;
    private AudioManager mAudioManager;
    private PluginRegistry.Registrar registrar;
    private ComponentName mComponentName;

    MediaBntChannel(PluginRegistry.Registrar registrar) {
        this.registrar = registrar;
        mAudioManager = (AudioManager) registrar.context().getSystemService(Context.AUDIO_SERVICE);
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        LangUtils.Log("king"," registerWith ");
        new EventChannel(
                registrar.messenger(),
                AUDIO_BNT_CHANNEL).setStreamHandler(
                new MediaBntChannel(registrar)
        );
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only one receiver exists per listening period; a repeated onListen while one is active
        // keeps the first receiver and its sink.
        if (audioBntChangeReceiver == null) {
            LangUtils.Log("king"," onListen  audioBntChangeReceiver");
            audioBntChangeReceiver = new MediaBntReceiver(registrar.context(),events);
            registrar.context().registerReceiver(
                    audioBntChangeReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON)
            );
            // The sink is also stored statically, so a receiver the system creates from the
            // component name, without this sink, can still send events.
            MediaBntReceiver.setEvents(events);
            mComponentName = new ComponentName(registrar.context().getPackageName(),MediaBntReceiver.class.getName()) ;
            // The receiver's constructor already registered this same component with AudioManager,
            // so this call repeats that registration.
            mAudioManager.registerMediaButtonEventReceiver(mComponentName);
        }
    }

    @Override
    public void onCancel(Object arguments) {
        if (null != audioBntChangeReceiver){
            registrar.context().unregisterReceiver(audioBntChangeReceiver);
            audioBntChangeReceiver.unregisterHeadsetReceiver();
            // Cleared so the next onListen builds and registers a fresh receiver.
            audioBntChangeReceiver = null ;
        }
    }
}
