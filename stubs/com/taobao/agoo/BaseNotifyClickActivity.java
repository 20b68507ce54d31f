/* Stand-in for the push (agoo) SDK's activity opened by a vendor channel's notification click: on
   create it hands its intent to onMessage. */
package com.taobao.agoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BaseNotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMessage(getIntent());
    }

    /** The clicked message; subclasses act on it. */
    public void onMessage(Intent intent) {
    }
}
