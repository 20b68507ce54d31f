/*
 * Reads device identifiers and always gives back a string, using an empty one when a value cannot
 * be read. IMEI and IMSI come from TelephonyManager only below Android 10 and only when the
 * read-phone-state permission is granted; the Android ID comes from the secure settings.
 */
package com.ta.audid.collect;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ta.audid.permission.PermissionUtils;
import com.ta.audid.utils.UtdidLogger;
import com.ta.utdid2.android.utils.BuildCompatUtils;
import com.ta.utdid2.android.utils.StringUtils;

public class DeviceInfo2 {

    public static String getIMEI(Context context) {
        String imei = "";
        try {
            // From Android 10 on these identifiers are not readable by ordinary apps, so the
            // method returns early; a null context also yields an empty string.
            if (BuildCompatUtils.isAtLeastQ() || context == null) {
                return imei;
            }
            if (!PermissionUtils.checkReadPhoneStatePermissionGranted(context)) {
                return imei;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                //noinspection MissingPermission
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException from the telephony call, is logged and
            // the empty default is kept.
            UtdidLogger.i("", e.toString());
        }
        // Blank results are normalised to an empty string.
        return StringUtils.isBlank(imei) ? "" : imei;
    }

    public static String getIMSI(Context context) {
        String imsi = "";
        try {
            if (BuildCompatUtils.isAtLeastQ() || context == null) {
                return imsi;
            }
            // Same early return as getIMEI when the permission has not been granted.
            if (!PermissionUtils.checkReadPhoneStatePermissionGranted(context)) {
                //没有得到权限
                return imsi;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                //noinspection MissingPermission
                imsi = telephonyManager.getSubscriberId();
            }
        } catch (Exception e) {
            UtdidLogger.i("", e.toString());
        }
        return StringUtils.isBlank(imsi) ? "" : imsi;
    }

    public static String getAndroidID(Context context) {
        try {
            // Catching Throwable means a null context or any lookup failure returns an empty
            // string.
            return Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            return "";
        }
    }
}
