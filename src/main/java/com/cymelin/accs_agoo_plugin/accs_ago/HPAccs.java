package com.cymelin.accs_agoo_plugin.accs_ago;

import android.text.TextUtils;

import com.taobao.Env;
import com.taobao.LangUtils;
import com.taobao.agoo.TaobaoRegister;

/**
 * Binds the logged-in user to this device's push registration, so pushes for that user reach it,
 * and unbinds on logout.
 */
public class HPAccs {

    /** A blank uid binds nothing (the error is reported). */
    public static void onLogin(String uid) {
        if (TextUtils.isEmpty(uid)) {
            LangUtils.reportError("HPAccs", "onLogin without uid");
            return;
        }
        // The uid itself becomes this device's alias.
        TaobaoRegister.setAlias(Env.I().getApplication(), uid);
    }

    public static void onLogout() {
        // Takes no uid: whatever alias this device holds is removed.
        TaobaoRegister.removeAlias(Env.I().getApplication());
    }
}
