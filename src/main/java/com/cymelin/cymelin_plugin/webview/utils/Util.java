package com.cymelin.cymelin_plugin.webview.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.cymelin.cymelin_plugin.webview.utils.okhttp.MyOkHttp;
import com.taobao.LangUtils;
import com.taobao.SharedPrefsUtil;

import io.flutter.view.FlutterMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the H5 containers: error reports, bundled images, the clipboard and the PDF
 * download with its checksum.
 */
public class Util {

    private static final String TAG = "Util";

    /**
     * SharedPreferences file holding each downloaded PDF's checksum, keyed by its save path.
     */
    public static final String PDF_MD5 = "PDF_MD5";

    public static void reportError(Exception e) {
        Log.w(TAG, "reported error", e);
        // String.valueOf gives the class name plus the message as the report text.
        LangUtils.reportError(TAG, String.valueOf(e), e);
    }

    /**
     * Opens a bundled image by name: a Flutter asset (as given, or under assets/), else a drawable
     * or mipmap resource of that name (without extension). Null when there is none.
     */
    public static InputStream getDrawableInputStream(Context context, String name) {
        if (context == null || name == null || name.trim().isEmpty()) {
            return null;
        }
        String path = name.trim();
        // Leading slashes are dropped, so "/img/a.png" and "img/a.png" find the same asset.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Example: "img/a.png" is tried as "assets/img/a.png" first, then as "img/a.png";
        // "assets/x.png" only as given.
        String[] keys = path.startsWith("assets/")
                ? new String[]{FlutterMain.getLookupKeyForAsset(path)}
                : new String[]{FlutterMain.getLookupKeyForAsset("assets/" + path), FlutterMain.getLookupKeyForAsset(path)};
        for (String key : keys) {
            try {
                // The first asset that opens is returned; the caller closes it.
                return context.getAssets().open(key);
            } catch (IOException e) {
                // try the next place
            }
        }
        // The resource name is the last segment up to its first dot: "img/icon.9.png" gives
        // "icon". A name starting with a dot stays whole.
        String resName = path.substring(path.lastIndexOf('/') + 1);
        int dot = resName.indexOf('.');
        if (dot > 0) {
            resName = resName.substring(0, dot);
        }
        Resources res = context.getResources();
        for (String type : new String[]{"drawable", "mipmap"}) {
            int id = res.getIdentifier(resName, type, context.getPackageName());
            // getIdentifier answers 0 when there is no such resource.
            if (id != 0) {
                try {
                    return res.openRawResource(id);
                } catch (Resources.NotFoundException e) {
                    // try the next type
                }
            }
        }
        return null;
    }

    /**
     * Decodes the stream (and closes it); null when it holds no image.
     */
    public static Drawable InputStream2Drawable(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
        } finally {
            // Closed also when decoding throws.
            LangUtils.closeQuietly(is);
        }
    }

    /**
     * The text of the primary clip, or "" when the clipboard holds none.
     */
    public static String getClipboardText(Context context) {
        if (context == null) {
            return "";
        }
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Only the first item is read; coerceToText also turns a uri or intent item into text.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    /**
     * Downloads url into savePath on a background thread. On success the checksum goes to
     * SharedPrefs PDF_MD5/savePath (the server's ETag without its surrounding quotes, else the file's own MD5)
     * and the handler gets what=1 with obj=savePath; on any failure what=4 with obj=savePath.
     */
    public static void downloadPdf(Context context, final String url, final String savePath, final Handler handler) {
        // The application context keeps the download thread from holding an activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int what;
                try {
                    download(appContext, url, savePath);
                    what = 1;
                } catch (Exception e) {
                    Log.w(TAG, "pdf download failed: " + url, e);
                    what = 4;
                }
                if (handler != null) {
                    // Sent from the download thread and received on the handler's own thread;
                    // without a handler a failure is only logged.
                    handler.obtainMessage(what, savePath).sendToTarget();
                }
            }
        }, "pdf-download").start();
    }

    private static void download(Context context, String url, String savePath) throws IOException {
        Request request = new Request.Builder().url(url).build();
        File target = new File(savePath);
        // The ".part" file sits in the target's directory, so the rename stays on one filesystem.
        File part = new File(savePath + ".part");
        String etag;
        try (Response response = MyOkHttp.getOkHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status fails with its code, e.g. "HTTP 404".
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            etag = response.header("ETag");
            File dir = target.getParentFile();
            // Missing parent directories are created; failing to create them ends the download.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // Written aside first, so a broken transfer never leaves a file that looks cached.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // The partial file is removed on an I/O failure, and the error is passed on.
            part.delete();
            throw e;
        }
        // renameTo does not reliably replace an existing file, so the old one is removed first.
        if (target.exists()) {
            target.delete();
        }
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot write " + savePath);
        }
        // unwrap strips one pair of surrounding quotes: "\"abc\"" gives abc. Without an ETag it
        // returns null and the file is hashed instead.
        String md5 = StringUtils.unwrap(etag, '"');
        if (md5 == null) {
            md5 = getFileMD5(target);
        }
        if (md5 == null) {
            throw new IOException("cannot read " + savePath);
        }
        // Keyed by savePath, so each saved file has its own checksum entry.
        SharedPrefsUtil.putValue(context, PDF_MD5, savePath, md5);
    }

    /**
     * The file's MD5 as 32 lower-case hex digits, or null when it cannot be read.
     */
    public static String getFileMD5(File file) {
        // A missing path or a directory gives null.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // & 0xf undoes sign extension: byte 0xF3 gives "f3" and 0x0A gives "0a", so every
                // byte yields two digits.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "md5 failed: " + file, e);
            return null;
        }
    }
}
