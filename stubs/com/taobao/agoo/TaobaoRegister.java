/* Stand-in for the push (agoo) SDK's registration: keeps the app key the app registered with, the
   alias (user) bound to this device, and the ids of clicked and dismissed messages. No push
   channel is opened. */
package com.taobao.agoo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TaobaoRegister {
    private static String appKey;
    private static String alias;
    private static final List<String> clickedMessageIds = new ArrayList<>();
    private static final List<String> dismissedMessageIds = new ArrayList<>();

    public static synchronized void register(Context context, String appKey) {
        TaobaoRegister.appKey = appKey;
    }

    public static synchronized void setAlias(Context context, String alias) {
        TaobaoRegister.alias = alias;
    }

    public static synchronized void removeAlias(Context context) {
        alias = null;
    }

    public static synchronized void clickMessage(Context context, String msgId, String extData) {
        clickedMessageIds.add(msgId);
    }

    public static synchronized void dismissMessage(Context context, String msgId, String extData) {
        dismissedMessageIds.add(msgId);
    }

    // Readbacks for tests.

    /** The app key of the last registration, or null when the app never registered. */
    public static synchronized String getAppKey() {
        return appKey;
    }

    /** The bound alias, or null when none is bound. */
    public static synchronized String getAlias() {
        return alias;
    }

    public static synchronized List<String> getClickedMessageIds() {
        return new ArrayList<>(clickedMessageIds);
    }

    public static synchronized List<String> getDismissedMessageIds() {
        return new ArrayList<>(dismissedMessageIds);
    }
}
