/*
 * Decides, for a WebView showing app pages, whether each navigation stays in the WebView or opens
 * a Flutter page or another activity, and answers resource requests for the hupandaxue scheme and
 * the https host h5. Intercepted requests get an injected helper script, bundled Flutter assets,
 * responses proxied through OkHttp with the stored sid cookie, or local answers for login,
 * calendar permission and calendar insertion. Request bodies are held in ajaxRequestContents,
 * keyed by the id the injected script sends in the x-mpa-bodyid header, until the matching request
 * is intercepted. HTML from assets or the server has its viewport meta tag replaced with one built
 * once from the screen's scaled density.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cymelin.cymelin_plugin.HPOpenURL;
import com.cymelin.cymelin_plugin.CymelinPlugin;
import com.cymelin.cymelin_plugin.webview.mpa.androidpermission.MPAPermissionMgr;
import com.cymelin.cymelin_plugin.webview.utils.CalendarUtil;
import com.cymelin.cymelin_plugin.webview.utils.Callback;
import com.cymelin.cymelin_plugin.webview.utils.Constant;
import com.cymelin.cymelin_plugin.webview.utils.UtilToast;
import com.cymelin.cymelin_plugin.webview.utils.UtilUrl;
import com.cymelin.cymelin_plugin.webview.utils.okhttp.MyOkHttp;
import com.taobao.Env;
import com.taobao.LangUtils;
import com.taobao.SharedPrefsUtil;

import io.flutter.view.FlutterMain;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class MPAWebViewClient extends WebViewClient {
    /**
     * Built on the first htmlProprocess call from that context's scaledDensity, then shared by
     * every instance for the rest of the process.
     */
    private static String htmlMetas;
    /**
     * Has no DOTALL flag, so a match stays on one line; the greedy .* runs to the last '>' on that
     * line, so other tags on the same line are replaced as well.
     */
    private static final Pattern viewportPattern = Pattern.compile("<meta.*name.*=.*viewport.*content.*initial-scale.*>");
    /**
     * Group 1 is the text between the quotes after content=; it is greedy, so it ends at the last
     * quote on that line.
     */
    private static final Pattern containerDataPattern = Pattern.compile("<meta.*name.*=.*containerData.*content.*=\\s*[\"'](.*)[\"'].*>");
    /**
     * Set by the injected script on every XHR, and on fetch calls that have a body, so that
     * shouldInterceptRequest, which gets no body, can look the body up.
     */
    private static final String HEADER_BODY_ID = "x-mpa-bodyid";

    /**
     * Keys are lowercase extensions, because contentType lowercases before the lookup; an
     * extension not listed maps to null.
     */
    private final static HashMap<String, String> MIME_MAP = new HashMap<>();

    // interface definition
    public interface MPAWebViewClientInterface {

        /**
         * Called from onPageFinished after each page load, when a listener is set.
         */
        void mpaPageFinished();
    }

    private MPAWebViewClientInterface mpaWebViewClientInterface;
    private boolean external = false;
    /**
     * Set to true once any intercepted path ends with /mycourse.html and never set back to false
     * here; while true, the calendar permission request skips the explanation dialog.
     */
    private boolean isMyCourse = false;
    /**
     * Body text per request id; addAjaxRequest adds an entry and shouldInterceptRequest removes
     * it, so each body is used by at most one request.
     */
    private Map<String, String> ajaxRequestContents = new HashMap<>();

    //设置回调接口
    void setMpaWebViewClientInterface(MPAWebViewClientInterface mpaWebViewClientInterface) {
        this.mpaWebViewClientInterface = mpaWebViewClientInterface;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    static {
        // Only these extensions get a content type; for any other, serveLocalFile passes a null
        // MIME type.
        MIME_MAP.put("js", "application/x-javascript");

        MIME_MAP.put("html", "text/html");
        MIME_MAP.put("htm", "text/html");

        MIME_MAP.put("css", "text/css");

        MIME_MAP.put("png", "image/png");
        MIME_MAP.put("jpg", "image/jpeg");
        MIME_MAP.put("jpeg", "image/jpeg");
        MIME_MAP.put("webp", "image/webp");
        MIME_MAP.put("svg", "image/svg+xml");
        MIME_MAP.put("eot", "application/vnd.ms-fontobject");
        MIME_MAP.put("gif", "image/gif");

        MIME_MAP.put("otf", "application/font-otf");
        MIME_MAP.put("ttf", "application/font-ttf");
        MIME_MAP.put("woff", "application/font-woff");

        MIME_MAP.put("zip", "application/zip");
    }

    /**
     * For "/a/logo.PNG" the extension is "PNG", lowercased to "png", giving "image/png"; with no
     * extension the lookup key is empty and the result is null.
     */
    private static String contentType(String filename) {
        String mimeType = MimeTypeMap.getFileExtensionFromUrl(filename);
        mimeType = MIME_MAP.get(mimeType.toLowerCase());
        return mimeType;
    }

    /**
     * Returns false to let the WebView load the URL itself, true when it was handed elsewhere; the
     * branches are tried in order, so a login or hpexternallink URL is routed by its text before
     * its path suffix is checked.
     */
    private boolean overrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // A URL with no path, such as a mailto: link, gets "" so the endsWith checks below can't
        // throw.
        if (path == null) path = "";
        LangUtils.Log("MPAWebViewClient", " overrideUrlLoading  path " + path);
        LangUtils.Log("MPAWebViewClient", " url：  " + url + "  view.getUrl()：  " + view.getUrl());
        // Reloading the page already shown, or about:blank, must stay in the WebView or it would
        // be sent out again.
        if (url.equals(view.getUrl()) || "about:blank".equals(url)) {
            return false;
        } else if (url.contains("app/action/login")) {
            openFlutterPage(view, Uri.parse("hupandaxue://LoginEntrance"));
            return true;
        } else if (url.contains("hpexternallink")) {
            Intent intent;
            if (url.contains("intranet.example") || url.contains("portal.example")) {
                intent = new Intent(view.getContext(), HPWebViewController.class);
                if (url.startsWith("https://h5")) {
                    String jsonStr = getContainerData(view.getContext(), url);
                    intent.putExtra("containerData", jsonStr);
                }
            } else {
                intent = new Intent(view.getContext(), SafeBrowser.class);
            }
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", url);
            view.getContext().startActivity(intent);
            return true;
        } else if (path.endsWith(".mp4") || path.endsWith(".m3u8")) {
            Intent intent = new Intent(view.getContext(), SafeBrowser.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", url);
            intent.putExtra("title", UtilUrl.getParamVal(url, "title"));
            view.getContext().startActivity(intent);
            return true;
        } else if (path.endsWith(".pdf")) {
            // PdfActivity is started only on API 21 and up; below that a toast is shown and true
            // is still returned, so the WebView doesn't load the PDF.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(view.getContext(), PdfActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                view.getContext().startActivity(intent);
            } else {
                UtilToast.showToast(view.getContext(), "您的手机系统版本过低，无法查看课件，请升级系统！");
            }
            return true;
        } else if ((view.getHitTestResult().getType() == WebView.HitTestResult.UNKNOWN_TYPE && view.getHitTestResult().getExtra() == null) || view.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || view.getHitTestResult().getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            if (url.startsWith("https://h5")) {
                HPOpenURL.openH5(url, view.getContext());
                return true;
            } else if (url.startsWith("hupandaxue://")) {
                openFlutterPage(view, uri);
                return true;
            } else {
                return false;
            }
        } else {
            HPOpenURL.openH5(url, view.getContext());
            return true;
        }
    }

    /**
     * Uses the view's own Activity if it has one, else the plugin registrar's; inside
     * HPWebViewController or without an event sink the page opens directly, otherwise the URI is
     * sent through the event sink.
     */
    private void openFlutterPage(View view, Uri uri) {
        Activity activity;
        if (view.getContext() instanceof Activity) {
            activity = (Activity) view.getContext();
        } else {
            activity = CymelinPlugin.registrar.activity();
        }
        if (activity instanceof HPWebViewController) {
            HPOpenURL.openFlutterPage(activity, uri);

        } else if (CymelinPlugin.mEventSink == null) {
            HPOpenURL.openFlutterPage(activity, uri);

        } else {
            HPOpenURL.openURL(activity, CymelinPlugin.mEventSink, uri);
        }
    }

    /**
     * Reads the bundled asset at "assets" plus the URL path, for example
     * "assets/cymelin.webapp/a.html", and returns the containerData meta content; it returns "{}"
     * for a non-HTML path, no matching tag, a missing asset or any other exception.
     */
    public static String getContainerData(Context context, String url) {
        String jsonStr = "{}";
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path == null) path = "";
            InputStream is = context.getAssets().open(FlutterMain.getLookupKeyForAsset("assets" + path));
            if (path.endsWith(".html") || path.endsWith(".htm")) {
                String html = IOUtils.toString(is, "UTF-8");
                Matcher matcher = containerDataPattern.matcher(html);
                if (matcher.find()) {
                    jsonStr = matcher.group(1);
                }
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // true tells the WebView not to load the URL itself.
        boolean flag = overrideUrlLoading(view, url);
        Log.d(getClass().getSimpleName(), "flag--->" + flag);
        return flag;
    }

    /**
     * Builds a script that adds wrappers onto an MPA object the page already has; set and notify
     * send objects as 'J' plus their JSON and anything else as 'S' plus its string, so
     * MPA.set('a',{x:1}) sends 'J{"x":1}' and MPA.set('a',5) sends 'S5'.
     */
    private WebResourceResponse serveMPADotJS() {
        // XHR and fetch are patched to add an x-mpa-bodyid id and hand the body to _customAjax
        // before sending; clicks collect up to two data-ut values or ut_ id suffixes from the
        // target upward and call MPA.ut with the outer one first; errors with errorCode 99 offer
        // an upgrade, and every error is reported as h5err.
        return new WebResourceResponse("application/x-javascript", "utf-8",
                new ByteArrayInputStream(("MPA.get = function(k){var v; return eval('v=' + MPA._getVariable(k));}\n" +
                        "MPA.set = function(k,v){return MPA._notify(k, (typeof v == 'object') ? 'J' + JSON.stringify(v) : 'S' + v, true);}\n" +
                        "MPA.calendar = function(s){return eval('v=' + MPA._calendar(JSON.stringify(s)));}\n" +
                        "MPA.notify = function(k,v){return MPA._notify(k, (typeof v == 'object') ? 'J' + JSON.stringify(v) : 'S' + v, false);}\n" +
                        "MPA.share = function(data){ MPA._share(JSON.stringify(data)); }\n" +
                        "window.close = function(){setTimeout(function(){ MPA.close();},1)}\n" +
                        "XMLHttpRequest.prototype.reallyOpen = XMLHttpRequest.prototype.open;\n" +
                        "XMLHttpRequest.prototype.open = function(method, url, async, user, password) {\n" +
                        "    this.requestID = MPA._nextId()\n" +
                        "    this.reallyOpen(method, url , async, user, password);\n" +
                        "    this.setRequestHeader('x-mpa-bodyid', this.requestID)\n" +
                        "};\n" +
                        "XMLHttpRequest.prototype.reallySend = XMLHttpRequest.prototype.send;\n" +
                        "XMLHttpRequest.prototype.send = function(body) {\n" +
                        "    if(body) { MPA._customAjax(this.requestID, body); }\n" +
                        "    this.reallySend(body);\n" +
                        "};\n" +
                        "window.reallyFetch = window.fetch;\n" +
                        "window.fetch = function(url, opt) {\n" +
                        "   if(opt && opt.body) {\n" +
                        "     var requestID = MPA._nextId()\n" +
                        "     opt.headers = opt.headers || {}; opt.headers['x-mpa-bodyid'] = requestID; \n" +
                        "     MPA._customAjax(requestID, opt.body);\n" +
                        "   } \n" +
                        "   return window.reallyFetch(url, opt); \n" +
                        "}\n" +
                        "document.addEventListener('click', function(e) { var t = e.target, m = []\n" +
                        " while(t && m.length < 2) {var r = t.dataset['ut']; if(r) {m.push(r);} else if(t.id.indexOf('ut_') == 0) {m.push(t.id.substring(3));}t = t.parentElement;}\n" +
                        " if(m.length == 1) MPA.ut(m[0])\n" +
                        " else if (m.length == 2) MPA.ut(m[1], m[0])})\n" +
                        "window.onerror = function(m,u,l,c,eo){ if(eo.errorCode == 99) { if(confirm('{\"cancel\":\"放弃\", \"ok\": \"升级\", \"message\":\"您需要升级星河App才能继续\"}')) location='/app/action/checkVersion' }; MPA.ut('h5err',JSON.stringify([m,u,l,c,eo]), 11); };").getBytes()));
    }

    /**
     * HTML assets are read fully, rewritten by htmlProprocess and served from memory; other assets
     * are streamed as they are; both success and failure carry etag "1" and cache-control public.
     */
    private WebResourceResponse serveLocalFile(Context context, WebResourceRequest request) {
        InputStream is;
        Map<String, String> map = new HashMap<>();
        map.put("etag", "1");
        map.put("cache-control", "public");
        String path = request.getUrl().getPath();
        if (path == null) path = "";
        try {
            is = context.getAssets().open(FlutterMain.getLookupKeyForAsset("assets" + path));
            if (path.endsWith(".html") || path.endsWith(".htm")) {
                String html = IOUtils.toString(is, "UTF-8");
                html = htmlProprocess(html, context);
                is.close();
                is = new ByteArrayInputStream(html.getBytes());
            }
        } catch (Exception e) {
            Log.w(MPAWebViewClient.class.getSimpleName(), "内置资源加载失败" + request.getUrl(), e);
            // WebResourceResponse rejects an empty reason phrase, so a blank exception message is
            // replaced by the exception's toString; the body is null.
            return new WebResourceResponse(contentType(path), "UTF-8", 404, StringUtils.defaultIfBlank(e.getMessage(), e.toString()), map, null);
        }
        return new WebResourceResponse(contentType(path), "UTF-8", 200, "ok", map, is);
    }

    private WebResourceResponse serveRemoteFile(Context context, WebResourceRequestHack request, String urlPrefix) throws Exception {
        OkHttpClient okHttpClient = MyOkHttp.getOkHttpClient();
        Uri requestUrl = request.getUrl();
        String url;
        // A null query also counts as empty, so no bare "?" is appended.
        if (StringUtils.isEmpty(requestUrl.getEncodedQuery())) {
            url = urlPrefix + requestUrl.getPath();
        } else {
            url = urlPrefix + requestUrl.getPath() + "?" + requestUrl.getEncodedQuery();
        }
        Request.Builder builder = new Request.Builder().url(url);
        String sid = SharedPrefsUtil.getValue(context, "CYMELIN_SID", "sid", "");
        if (!sid.isEmpty()) {
            // header() replaces by name, so a cookie header carried by the page request replaces
            // this one in the copy loop below.
            builder.header("cookie", "sid=" + sid);
        }
        // header
        CaseInsensitiveMap<String, String> headers = new CaseInsensitiveMap<>(request.getRequestHeaders());
        // CaseInsensitiveMap stores keys in lower case, so the lowercase comparisons below exclude
        // these headers whatever case the WebView used.
        Iterator<String> iterator = headers.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!"content-length".equals(key) && !"transfer-encoding".equals(key) && !"content-encoding".equals(key) && !"set-cookie".equals(key)) {
                String str = headers.get(key);
                if (str != null) {
                    builder.header(key, str);
                }
            }
        }
        // The body comes from the body registry; OkHttp rejects a POST or similar method without a
        // body, so a non-GET request with no stored body sends an empty one.
        if (request.getBody() != null) {
            builder.method(request.getMethod(), RequestBody.create(null, request.getBody()));
        } else if (!"GET".equals(request.getMethod())) { //"GET" with a body is not allowed
            builder.method(request.getMethod(), RequestBody.create(null, ""));
        }
        Request okRequest = builder.build();
        Response response = okHttpClient.newCall(okRequest).execute();
        // The server's content-type wins; the extension-based type is used only when the response
        // has none.
        String contentType = response.header("content-type", MPASocketUtil.contentType(request.getUrl().getPath()));
        HashMap<String, String> res = new HashMap<>();
        // Length and encoding headers are dropped because the bytes served may be rewritten HTML
        // or already decoded by OkHttp; for repeated headers header() keeps only the last value.
        for (String key : response.headers().names()) {
            if (!"content-length".equalsIgnoreCase(key) && !"transfer-encoding".equalsIgnoreCase(key) && !"content-encoding".equalsIgnoreCase(key) && !"set-cookie".equalsIgnoreCase(key))
                res.put(key, response.header(key));
        }
        byte[] contents;
        if (response.body() == null) {
            contents = new byte[0]; //empty response
        } else if (request.getUrl().getPath() != null && (request.getUrl().getPath().endsWith("html") || request.getUrl().getPath().endsWith("htm")) && !request.getUrl().getPath().equals("/enroll/index.html")) {
            contents = htmlProprocess(response.body().string(), context).getBytes();
        } else {
            contents = response.body().bytes();
        }
        // The reason phrase is "ok" for any status code, since an empty phrase is not accepted.
        return new WebResourceResponseHack(contentType, "UTF-8", response.code(), "ok", res, new ByteArrayInputStream(contents));
    }

    /**
     * A second body stored under the same id replaces the first.
     */
    void addAjaxRequest(String requestID, String content) {
        ajaxRequestContents.put(requestID, content);
    }

    /**
     * Only existing viewport tags that mention initial-scale are replaced; a page without one is
     * returned unchanged. With scaledDensity 2.0 the scales are all 0.5, plus an icon tag and
     * telephone format detection turned off.
     */
    private String htmlProprocess(String html, Context context) {
        if (htmlMetas == null) {
            float initial = 1.0f / context.getResources().getDisplayMetrics().scaledDensity;
            htmlMetas = "<meta name='viewport' content='width=device-width,initial-scale=" + initial + ",maximum-scale=" + initial
                    + ",minimum-scale=" + initial + ",user-scalable=no'>\n" +
                    "<link rel='icon' type='image/png' href='data:image/png;base64,iVBORw0KGgo='>\n" +
                    "<meta name='format-detection' content='telephone=no'>";
        }
        Matcher matcher = viewportPattern.matcher(html);
        return matcher.replaceAll(htmlMetas);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (!"hupandaxue".equals(scheme) && !("https".equalsIgnoreCase(scheme) && "h5".equals(host))) {
            return null;
        }
        String path = uri.getPath();
        LangUtils.Log("king", " shouldInterceptRequest  path " + path);
        if (path == null) return null;
        if (path.endsWith("/mycourse.html")) {
            isMyCourse = true;
        }
        // remove() hands the body to this request and drops it from the map, so a later request
        // with the same id gets a null body.
        String bodyId = request.getRequestHeaders().get(HEADER_BODY_ID);
        WebResourceRequestHack requestHack = new WebResourceRequestHack(request, bodyId == null ? null : ajaxRequestContents.remove(bodyId));
        try {
            if (path.endsWith("/mpa.js")) {
                return serveMPADotJS();
            } else if (path.startsWith("/cymelin.webapp/")) {
                if (Constant.HTML_ZIP_PREFIX != null) {
                    return serveRemoteFile(view.getContext(), requestHack, Constant.HTML_ZIP_PREFIX);
                } else {
                    return serveLocalFile(view.getContext(), requestHack);
                }
            } else if (path.startsWith("/fonts")) {
                return serveLocalFile(view.getContext(), requestHack);
            } else if (path.startsWith("/academy/") || path.startsWith("/rest/")) {
                String urlPrefix = Env.I().getServerUrlPrefix();
                return serveRemoteFile(view.getContext(), requestHack, urlPrefix);
            } else if (path.startsWith("/app/action/login")) {
                // The login action is answered locally with 200 and never reaches a server.
                return new WebResourceResponseHack(200);
            } else if (path.startsWith("/app/action/calendarPermission")) {
                LangUtils.Log("king", " calendarPermission  ");
                final MPAWebView mpaWebView = (MPAWebView) view;
                // null until answered
                final AtomicReference<Boolean> permissionStatus = new AtomicReference<>();
                // This runs on the WebView's request thread. The dialog and the permission request
                // are posted to the UI thread, and the wait below blocks this thread until a
                // callback has set the answer.
                if (!CalendarUtil.hasPermission((Activity) mpaWebView.delegate)) { // 没有授权权限
                    boolean isShowed = SharedPrefsUtil.getValue((Activity) mpaWebView.delegate, "CalendarPermission", "isShowed", false);
                    LangUtils.Log("king", " CalendarUtil.hasPermission:  false isShowed: " + isShowed + "  isMyCourse " + isMyCourse);
                    // The dialog is shown only when it has not been shown before and the page is
                    // not mycourse. If isShowed is true and isMyCourse is false, no request is
                    // started and the answer is a refusal.
                    if (!isShowed && !isMyCourse) {
                        ((Activity) mpaWebView.delegate).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new PermissionDescDialog((Activity) mpaWebView.delegate).setPermissionClickListener(new PermissionDescDialog.OnPermissionClickListener() {
                                    @Override
                                    public void clickSure() {
                                        MPAPermissionMgr.requestPermission((Activity) mpaWebView.delegate, CalendarUtil.PERMISSIONS, new Callback<Boolean>() {
                                            @Override
                                            public void call(Boolean granted) {
                                                LangUtils.Log("king", " MPAPermissionMgr.requestPermission call  " + granted);
                                                permissionStatus.set(granted);
                                                synchronized (permissionStatus) {
                                                    permissionStatus.notify();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void clickCancel() {
                                        LangUtils.Log("king", " clickCancel  ");
                                        permissionStatus.set(false);
                                        synchronized (permissionStatus) {
                                            permissionStatus.notify();
                                        }
                                    }
                                });
                            }
                        });
                    } else if (isMyCourse) {
                        /** "我的课表"页面会主动请求也主动处理，不需要弹框提示 */
                        MPAPermissionMgr.requestPermission((Activity) mpaWebView.delegate, CalendarUtil.PERMISSIONS, new Callback<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                LangUtils.Log("king", " MPAPermissionMgr.requestPermission call  " + granted);
                                permissionStatus.set(granted);
                                synchronized (permissionStatus) {
                                    permissionStatus.notify();
                                }
                            }
                        });
                    } else {
                        // No notify is needed: the wait loop checks the value before it waits.
                        permissionStatus.set(false);
                    }
                    // 等待权限请求的结果
                    synchronized (permissionStatus) {
                        // The loop re-checks after each wake-up, and it never waits if the answer
                        // was set before this thread got the lock.
                        while (permissionStatus.get() == null) {
                            permissionStatus.wait();
                        }
                    }
                    if (permissionStatus.get() == false) {
                        // Only with a force query parameter is the refusal followed by a tip that
                        // leads to the app settings, posted to the UI thread.
                        if (uri.getQueryParameter("force") != null) { //强制 强制一般定义：没有授权时即让用户再去授权（去主动系统设置界面来打开授权）
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    CalendarUtil.showDialogTipUserGoToAppSetting((Activity) mpaWebView.delegate);
                                }
                            });
                        }
                    }
                } else { // 已经授权了
                    permissionStatus.set(true);
                    synchronized (permissionStatus) {
                        permissionStatus.notify();
                    }
                }
                // Granted answers 200 and refused 403.
                return new WebResourceResponseHack(permissionStatus.get() ? 200 : 403);  // 403 权限错误

            } else if (path.startsWith("/app/action/calendar")) {
                // The event JSON is the body recovered through x-mpa-bodyid; the result string is
                // returned as a UTF-8 JSON response.
                String ret = CalendarUtil.insertCalendar(view.getContext(), requestHack.getBody());
                HashMap map = new HashMap();
                return new WebResourceResponse("application/json", "UTF-8", 200, "ok", map, new ByteArrayInputStream(ret.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            LangUtils.reportError(MPAWebViewClient.class, "Bad ajax", e);
            // Any failure in the branches above becomes a 500 with a non-blank reason and no body.
            return new WebResourceResponse("text/html", "UTF-8", 500, StringUtils.defaultIfBlank(e.getMessage(), e.toString()), null, null);
        }

        // Other paths on the intercepted scheme and host are left to the WebView.
        return null;
    }

    /**
     * Records the URL on the MPAWebView as each page starts; the cast assumes this client is used
     * only with MPAWebView.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        ((MPAWebView) view).pageUrl = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mpaWebViewClientInterface != null) {
            mpaWebViewClientInterface.mpaPageFinished();//实现回调接口函数
        }
    }

    /**
     * Load errors are not shown or passed on.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

}
