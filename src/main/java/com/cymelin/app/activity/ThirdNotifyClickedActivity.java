/*
 * Handles a tapped push notification delivered through the push service's click activity. The
 * "body" extra is parsed as JSON; a non-empty "url" is sent to MainActivity as VIEW intent data,
 * and otherwise MainActivity is started with no data. The activity then finishes.
 */
package com.cymelin.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.cymelin.app.R;
import com.taobao.agoo.BaseNotifyClickActivity;

public class ThirdNotifyClickedActivity extends BaseNotifyClickActivity {
    private static final String TAG = "ThirdNotifyClickedActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_clicked);
    }

    @Override
    public void onMessage(final Intent intent) {
        // The work is posted to the UI thread, where the activity is started and this one
        // finished.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    try {
                        // A missing or unparsable body ends in the catch block, which still opens
                        // MainActivity.
                        JSONObject jsonObject = JSONObject.parseObject(intent.getStringExtra("body"));
                        String url = jsonObject.getString("url");
                        if(!TextUtils.isEmpty(url)){
                            Intent openIntent = new Intent();
                            openIntent.setAction(Intent.ACTION_VIEW);
                            // MainActivity acts on the data only when its scheme is "hupandaxue";
                            // any other url just brings the app to the front.
                            openIntent.setClass(ThirdNotifyClickedActivity.this,MainActivity.class);
                            openIntent.setData(Uri.parse(url));
                            startActivity(openIntent);
                        }else{
                            Intent openIntent = new Intent();
                            openIntent.setClass(ThirdNotifyClickedActivity.this,MainActivity.class);
                            startActivity(openIntent);
                        }
                    }catch (Exception e){
                        Intent openIntent = new Intent();
                        openIntent.setClass(ThirdNotifyClickedActivity.this,MainActivity.class);
                        startActivity(openIntent);
                    }
                    // Finishes only when an intent was given; with a null intent this activity
                    // stays open.
                    finish();
                }
            }
        });

    }
}
