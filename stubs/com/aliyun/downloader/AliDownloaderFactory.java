/* Stand-in for the Aliyun downloader SDK: creates the stand-in downloaders and keeps the last one so
 * that a test can reach the downloader the project created. */
package com.aliyun.downloader;

import android.content.Context;

public class AliDownloaderFactory {
    private static AliMediaDownloader last;

    public static AliMediaDownloader create(Context context) {
        last = new AliMediaDownloader();
        return last;
    }

    /** The downloader made by the latest create, or null before the first one (for tests). */
    public static AliMediaDownloader lastCreated() {
        return last;
    }
}
