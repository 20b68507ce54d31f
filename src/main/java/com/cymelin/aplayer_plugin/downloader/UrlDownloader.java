/*
 * Downloads a URL into a file named by the downloader id under basePath/url, resuming from the
 * bytes already on disk through an HTTP Range request. resume starts a Pump thread only while no
 * connection is open. That thread opens the connection, streams the body into the file and reports
 * progress and errors through the inherited onProgress and onError. The conn field is shared
 * between callers and the pump and marks a transfer in flight. stop clears and disconnects it, so
 * the pump's read fails and, seeing conn null, the pump reports nothing. remove stops the transfer
 * before deleting the file.
 */
package com.cymelin.aplayer_plugin.downloader;

import android.content.Context;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.taobao.LangUtils;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class UrlDownloader extends Downloader {

    /**
     * Connection of the running transfer, or null when none runs; read and written by both the
     * caller's thread and the pump thread.
     */
    private HttpURLConnection conn;
    /**
     * Download target basePath/url/<id>; its length on disk is the offset a new transfer resumes
     * from.
     */
    private final File file;

    UrlDownloader(Context context, DownloaderChannel channel, String id, String url, String basePath) {
        super(context, channel, id, url);
        file = new File(basePath + "/url/" + getId());
        File dir = file.getParentFile();
        // mkdirs also returns false when the directory already exists, so an error is reported
        // only when it is still missing afterwards.
        if (!dir.mkdirs() && !dir.exists()) {
            LangUtils.reportError(
                    UrlDownloader.class,
                    "create dir failed"
            );
        }
    }

    @Override
    public void remove() {
        // Cuts the running stream first, so the pump stops writing before the file is deleted.
        stop();
        // delete also returns false for a file that is already gone, so only a file that still
        // exists counts as a failure.
        if (!file.delete() && file.exists()) {
            onError("805371922",
                    "删除失败",
                    "DOWNLOAD_ERROR_CLEAN_WRONG_STATUS");
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (conn != null) {
                // cleared before the disconnect, whose failing read the Pump checks conn for
                HttpURLConnection stopping = conn;
                conn = null;
                stopping.disconnect();
            }
        }
    }

    @Override
    public String localPath() {
        return file.getAbsolutePath();
    }

    @Override
    public void resume(MethodCall call) {
        synchronized (this) {
            // A non-null conn means a transfer is in flight, so repeated resume calls do not start
            // a second pump; a transfer that ended clears it.
            if (conn == null) {
                final Thread pump = new Pump(call);
                pump.start();
            }
        }
    }

    private class Pump extends Thread {

        private MethodCall call;
        /**
         * current counts every byte in the file, including the resumed prefix; max is the expected
         * total, or -1 when the server gives no length.
         */
        private long current, max;
        // this transfer's connection, which stays in conn until stop or the end of the transfer
        private HttpURLConnection connection;

        Pump(MethodCall call) {
            this.call = call;
        }

        /**
         * Returns false after reporting an error for any status outside 2xx; on true, conn is
         * connected and current and max hold the write offset and total.
         */
        private boolean createConn(String url) throws MalformedURLException, IOException {
            current = file.length();
            conn = connection = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Range", "bytes=" + current + "-");
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            switch (code) {
                // range not satisfiable: download again from the start
                case 416:
                    conn.disconnect();
                    conn = connection = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.connect();
                    code = conn.getResponseCode();
                    // This value is replaced below once the status is known to be 2xx.
                    max = conn.getContentLength();
                    current = 0;
            }
            // a server that ignores the Range sends the whole file: it is written afresh
            if (code == HttpURLConnection.HTTP_OK) {
                current = 0;
            }
            if (code < 200 || code > 299) {
                onError("805371910",
                        "下载出错了，请稍后重试",
                        "DOWNLOAD_ERROR_URL_CANNOT_REACH");
                return false;
            }
            // Content length covers only the requested range, so the resumed offset is added: 1000
            // on disk plus 4000 remaining gives max 5000. An unknown length leaves max at -1.
            max = conn.getContentLength() < 0 ? -1 : conn.getContentLength() + current;
            return true;
        }

        @Override
        public void run() {
            InputStream in = null;
            OutputStream out = null;
            try {
                // Reports zero progress with an unknown total before any connection is made.
                onProgress(0, -1, "下载中", true);
                if (!createConn(call.<String>argument("url"))) {
                    return;
                }
                in = conn.getInputStream();
                // Appends when resuming from current > 0; otherwise truncates, so a full response
                // (200, or after a 416) overwrites the old bytes.
                out = new FileOutputStream(file, current > 0);
                byte[] buf = new byte[32000];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    out.flush();
                    current += len;
                    // Percentage uses integer math: 2500 of 5000 gives 50, and 2999 of 5000 gives
                    // 59.
                    if (max > 0) {
                        onProgress(
                                current,
                                max,
                                "已下载" + (current * 100 / max) + "%(" + FileUtils.byteCountToDisplaySize(current) + ")",
                                false
                        );
                    } else {
                        // max is not positive here, so the reported value, at most max - 1, always
                        // stays below the reported total until the final report.
                        onProgress(
                                Math.min(current, max - 1),
                                max,
                                "已下载" + FileUtils.byteCountToDisplaySize(current),
                                false
                        );
                    }
                }
                out.close();
                // When the length was unknown, the bytes on disk become the total, so the last
                // report shows the download as complete.
                if (max < 0) {
                    max = file.length();
                }
                onProgress(max, max, "下载完成", true);
            } catch (MalformedURLException | NullPointerException ex) {
                onError(
                        "805371911",
                        "下载文件错误，请稍后重试",
                        ex.getMessage()
                );
            } catch (Exception ex) {
                synchronized (this) {
                    // A null conn means stop has already disconnected this transfer, so the read
                    // failure it caused is not reported.
                    if (conn != null) {
                        // A full disk shows up as an IOException whose cause carries errno ENOSPC.
                        if (ex.getCause() instanceof ErrnoException && ((ErrnoException) ex.getCause()).errno == OsConstants.ENOSPC) {
                            onError("805371917",
                                    "存储空间不够了",
                                    "DOWNLOAD_ERROR_NO_SPACE");
                        } else {
                            onError(
                                    "805371910",
                                    "下载出错，请稍后重试",
                                    "DOWNLOAD_ERROR_URL_CANNOT_REACH"
                            );
                        }
                    }
                }
            } finally {
                LangUtils.closeQuietly(in);
                LangUtils.closeQuietly(out);
                // ended by itself (done or failed): a later resume starts a new transfer
                synchronized (UrlDownloader.this) {
                    // Clears conn only while it still holds this pump's connection, so a transfer
                    // started after a stop keeps its own.
                    if (conn == connection) {
                        conn = null;
                    }
                }
            }
        }
    }
}
