/* Stand-in for the Aliyun private service: keeps the path of the app's encrypted file, which the
 * downloader stand-in checks before it prepares. Nothing is decrypted or verified here. */
package com.aliyun.private_service;

import android.content.Context;

public class PrivateService {
    private static String encryptedFilePath;

    public static void initService(Context context, String encryptedFilePath) {
        PrivateService.encryptedFilePath = encryptedFilePath;
    }

    /** The path last given to initService, or null. */
    public static String getEncryptedFilePath() {
        return encryptedFilePath;
    }
}
