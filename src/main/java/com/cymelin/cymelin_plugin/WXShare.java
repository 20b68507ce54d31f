/*
 * Shares links, images or text to WeChat through its open SDK. init must run first: it creates the
 * shared static IWXAPI, registers the app id, and registers it again whenever WeChat broadcasts a
 * refresh. share picks the scene from "platform" and the message kind from which JSON key is
 * present; parse builds the request, send attaches a 150×150 PNG thumbnail downloaded from a URL
 * or taken from the launcher icon, and _apiSend hands it to WeChat. Image and thumbnail downloads
 * finish on OkHttp callback threads, so the final send can run off the main thread.
 */
package com.cymelin.cymelin_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cymelin.cymelin_plugin.webview.utils.UtilToast;
import com.taobao.LangUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WXShare {

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Edge length in pixels of the square thumbnail; images are scaled to 150×150 without keeping
     * their aspect ratio.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Null until init runs, and every send path dereferences it.
     */
    private static IWXAPI api;

    static void init(final Context context) {
        api = WXAPIFactory.createWXAPI(context, WX_APP_ID);
        if(!api.registerApp(WX_APP_ID)) {
            LangUtils.reportError("IWXAPI.registerApp failed");
        }
        //将该app注册到微信
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(!api.registerApp(WX_APP_ID)) {
                    LangUtils.reportError("onReceive IWXAPI.registerApp failed");
                }
            }
        };
        // The receiver stays registered for as long as the context keeps it; each refresh
        // broadcast repeats the app id registration.
        context.registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Encodes as PNG, a lossless format, so the quality value is ignored; the input bitmap is
     * recycled, so callers must not use it afterwards.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        bmp.recycle();
        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect on the bytes already copied out; a
            // failure is only reported.
            output.close();
        } catch (Exception e) {
            LangUtils.reportError("bmpToByteArray failed", e);
        }
        return result;
    }

    /**
     * Supplies the fallback thumbnail from a drawable resource; the scaled copy is recycled inside
     * bmpToByteArray.
     */
    private static byte[] thumbBmp(Context context, final int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        // a bitmap that already has the size comes back as it is, and is recycled after use
        if (thumb != bitmap) {
            bitmap.recycle();
        }
        return bmpToByteArray(thumb);
    }

    public static void share(final Context context, final JSONObject args) {
        int wxTarget;
        // Example: platform 2 selects the timeline scene; a missing or non-numeric value makes
        // optInt return 0, which reports an error and shares nothing.
        switch (args.optInt("platform")) {
            case 1:
                wxTarget = SendMessageToWX.Req.WXSceneSession;
                break;
            case 2:
                wxTarget = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case 3:
                wxTarget = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                LangUtils.reportError("Invalid platform " + args.opt("platform"));
                return;
        }

        String mediaObjectName;
        JSONObject mediaObject;

        // Key order sets priority: with both "WebpageObject" and "ImageObject" present only the
        // link is shared, and with neither the top-level "text" is shared.
        mediaObjectName = "WebpageObject";
        mediaObject = args.optJSONObject(mediaObjectName);
        if(mediaObject != null) {
            shareLink(context, args, mediaObject, wxTarget);
            return;
        }

        mediaObjectName = "ImageObject";
        mediaObject = args.optJSONObject(mediaObjectName);
        if (mediaObject != null) {
            shareImage(context, args, mediaObject, wxTarget);
            return;
        }

        shareText(context, args, wxTarget);
    }

    /**
     * Title and description come from the top-level "title" and "descr", null when absent, and the
     * constructor's webpage object is replaced by mediaObject. Each request gets a random UUID as
     * its transaction id.
     */
    private static SendMessageToWX.Req parse(final JSONObject args, int wxTarget, WXMediaMessage.IMediaObject mediaObject) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject());
        msg.title = args.optString("title", null);
        msg.description = args.optString("descr", null);
        msg.mediaObject = mediaObject;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = UUID.randomUUID().toString();
        req.message = msg;
        req.scene = wxTarget;
        return req;
    }

    private static void shareLink(final Context context, final JSONObject args, final JSONObject linkObj, int wxTarget) {
        // A missing "webpageUrl" puts null into the webpage object.
        WXMediaMessage.IMediaObject mediaObject = new WXWebpageObject(linkObj.optString("webpageUrl", null));
        SendMessageToWX.Req req = parse(args, wxTarget, mediaObject);
        String thumbImage = linkObj.optString("thumbImage", null);
        send(context, req, thumbImage);
    }

    private static void shareText(final Context context, final JSONObject args, int wxTarget) {
        // Without a fallback, optString gives an empty string when "text" is absent; the text also
        // replaces any "descr" as the description.
        final String text = args.optString("text");
        WXMediaMessage.IMediaObject mediaObject = new WXTextObject(text);
        SendMessageToWX.Req req = parse(args, wxTarget, mediaObject);
        req.message.description = text;
        send(context, req, null);
    }

    private static void shareImage(final Context context, final JSONObject args, final JSONObject imageObj, int wxTarget) {
        // The image is downloaded first and the share continues in the OkHttp callback; a failed
        // download only shows a toast and reports the error, so nothing is sent.
        final Request request = new Request.Builder().url(imageObj.optString("shareImage")).build();
        OkHttpClient client = new OkHttpClient.Builder().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call,@NonNull IOException e) {
                UtilToast.showToast(context, "下载图片失败，无法分享");
                LangUtils.reportError("get shareImage failed", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response res) {
                if(res.isSuccessful()) {
                    if(res.body()==null){
                        UtilToast.showToast(context, "下载分享图片失败");
                        LangUtils.reportError("get shareImage failed");
                        return;
                    }

                    InputStream inputStream = res.body().byteStream();
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    // decodeStream has read the stream, so the body is closed before the request
                    // is built.
                    LangUtils.closeQuietly(res.body());

                    WXMediaMessage.IMediaObject mediaObject = new WXImageObject(bmp);
                    SendMessageToWX.Req req = parse(args, wxTarget, mediaObject);
                    // As in shareLink, a missing "thumbImage" gives null: the launcher icon.
                    String thumb = imageObj.optString("thumbImage", null);
                    send(context, req, thumb);

                    bmp.recycle();
                } else {
                    LangUtils.closeQuietly(res.body());
                    UtilToast.showToast(context, "下载分享图片失败");
                    LangUtils.reportError("get shareImage failed");
                }
            }
        });

    }

    /**
     * The toast is posted to the main looper because this can be reached from an OkHttp callback
     * thread.
     */
    private static void _apiSend(final Context context, SendMessageToWX.Req req) {
        if(!api.isWXAppInstalled()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "请先安装微信", Toast.LENGTH_LONG).show();
                }
            });
        } else if (!api.sendReq(req)) {
            LangUtils.reportError("IWXAPI.sendReq failed");
        }
    }

    /**
     * A null thumb URL means the launcher icon is used. A failed or non-2xx thumbnail download
     * calls send again with null, so the share still goes out with the icon; for example, a 404
     * reports "get thumb failed 404" and sends with the launcher thumbnail.
     */
    private static void send(final Context context, final SendMessageToWX.Req req, String thumb) {
        if (thumb == null) {
            req.message.thumbData = thumbBmp(context, R.mipmap.ic_launcher);
            _apiSend(context, req);
            return;
        }

        final Request request = new Request.Builder().url(thumb).build();
        OkHttpClient client = new OkHttpClient.Builder().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                send(context, req, null);
                LangUtils.reportError("get thumb failed", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response res) {
                if(res.isSuccessful()&&res.body()!=null) {
                    InputStream inputStream = res.body().byteStream();
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    LangUtils.closeQuietly(res.body());
                    // Same scaling and recycling rule as thumbBmp, applied to the downloaded
                    // thumbnail.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    if (thumbBmp != bmp) {
                        bmp.recycle();
                    }
                    req.message.thumbData = bmpToByteArray(thumbBmp);
                    _apiSend(context, req);
                } else {
                    LangUtils.closeQuietly(res.body());
                    send(context, req, null);
                    LangUtils.reportError("get thumb failed " + res.code());
                }
            }
        });
    }

}
