/*
 * Serves as the FlutterBoost host activity. On create and on each new intent, it passes a
 * "hupandaxue" VIEW intent's data to HPOpenURL. From onCreate to onDestroy it listens for
 * notification click and dismiss broadcasts, opening matching links and reporting both kinds of
 * event back to the push service. It also supplies the splash image and the initial route, and
 * forwards permission results to MPAPermissionMgr. The web-view delegate callbacks do nothing.
 */
package com.cymelin.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import anet.channel.util.StringUtils;

import com.cymelin.app.R;
import com.cymelin.cymelin_plugin.HPOpenURL;
import com.cymelin.cymelin_plugin.webview.mpa.MPAWebViewDelegate;
import com.cymelin.cymelin_plugin.webview.mpa.androidpermission.MPAPermissionMgr;
import com.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.taobao.agoo.TaobaoRegister;

import io.flutter.embedding.android.DrawableSplashScreen;
import io.flutter.embedding.android.SplashScreen;

public class MainActivity extends BoostFlutterActivity implements MPAWebViewDelegate {

    /**
     * Treats the "message" extra as a URL and "message_id" as the push message id.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String messageId = intent.getStringExtra("message_id");
            String message = intent.getStringExtra("message");

            if ("notification_clicked".equals(action)) {
                // only http(s) links to trusted hosts are opened
                if(message!=null) {
                	Uri uri = Uri.parse(message);
                	String scheme = uri.getScheme();
                	String host = uri.getHost();
                	// A blank host returns early, so that click is never reported to the push
                	// service.
                	if (StringUtils.isBlank(host)) {
                		return;
                	}
                	if (("https".equals(scheme) || "http".equals(scheme))
                			&& (host.endsWith(".internal.example")
                			|| host.endsWith(".portal.example"))) {
						HPOpenURL.openURL(MainActivity.this, null, uri);
                	}
                }

                // Clicks are reported even when the link was not opened, including when message is
                // null.
                TaobaoRegister.clickMessage(context,messageId,null);
            } else if ("notification_dismiss".equals(action)){
                TaobaoRegister.dismissMessage(context, messageId, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onUrlScheme();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("notification_clicked");
        intentFilter.addAction("notification_dismiss");
        registerReceiver(broadcastReceiver,intentFilter);
    }

    private void onUrlScheme() {
		Intent intent = getIntent();
		String action = intent.getAction();
        String scheme = intent.getScheme();
		// The scheme must equal "hupandaxue" exactly; other VIEW intents only bring the activity
		// up.
		if(Intent.ACTION_VIEW.equals(action) && "hupandaxue".equals(scheme)){
			Uri uri = intent.getData();
			HPOpenURL.openURL(this, null, uri);
		}
	}

    @Override
    public String getContainerUrl() {
        // The Flutter route shown first in this container.
        return "hupandaxue://Splash";
    }

    @Override
    public SplashScreen provideSplashScreen() {
        Drawable drawable = getResources().getDrawable(R.drawable.index);
        if (drawable != null) {
            // The splash image is stretched to fill the screen, with a 1200 ms crossfade.
            return new DrawableSplashScreen(drawable, ImageView.ScaleType.FIT_XY, 1200l);
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onUrlScheme read the new link rather than the one that first
        // launched the activity.
        this.setIntent(intent);
        onUrlScheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the web-view permission flow gets the outcome as well.
        MPAPermissionMgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The web-view delegate callbacks here have no effect.
     */
    @Override
    public void onDefineButton(String type, String title, String tag) {

    }

    @Override
    public void onPageJump() {

    }

    @Override
    public void onTitleChanged(String title) {

    }

    @Override
    public void willClose() {

    }
}
