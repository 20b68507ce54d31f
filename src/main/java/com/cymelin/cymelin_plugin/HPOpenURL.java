/*
 * Routes links from Flutter and web content to the matching screen. openURL stores a link as
 * pending until the main page has started. It then opens the link only for a logged-in user or
 * when the link carries a marker. _openURL dispatches on the host: web hosts go to openH5, and a
 * wrapper host unwraps an encoded target and recurses. Other hosts go to Dart through the event
 * sink, or to a Flutter page allowed by the route list. openH5 chooses the external browser
 * activity or the in-app web view from a marker parameter.
 */
package com.cymelin.cymelin_plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.cymelin.cymelin_plugin.webview.mpa.HPWebViewController;
import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.cymelin.cymelin_plugin.webview.mpa.MPAWebViewClient;
import com.cymelin.cymelin_plugin.webview.mpa.SafeBrowser;
import com.cymelin.cymelin_plugin.webview.utils.Util;
import com.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.taobao.Env;
import com.taobao.LangUtils;

import io.flutter.plugin.common.EventChannel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HPOpenURL {

    public static void openFlutterPage(Activity activity, Uri url) {
        if (activity == null) {
            LangUtils.reportError(HPOpenURL.class.getSimpleName(), "jump failed: " + url);
            return;
        }
        Log.i("king", " openFlutterPage " + url.toString());
        try {
            if (!CymelinPlugin.routersList.contains(dealFlutterPageUri(url))) {
                Toast.makeText(activity, "请升级湖畔App以打开这个页面", Toast.LENGTH_LONG).show();
                return;
            }

            HashMap<String, String> args = new HashMap<>();
            for (String name : url.getQueryParameterNames()) {
                args.put(name, url.getQueryParameter(name));
            }
            activity.startActivityForResult(
                    BoostFlutterActivity.withNewEngine().url(url.getScheme() + "://" + url.getHost()).params(args)
                            .backgroundMode(BoostFlutterActivity.BackgroundMode.opaque).build(activity),
                    200);

        } catch (Exception e) {
            LangUtils.reportError(MPAWebViewClient.class.getSimpleName(), "open url failed: " + url);
        }
    }


    /**
     * Custom-scheme links are compared without their query, keeping the text before the first
     * question mark; other links are compared whole.
     */
    private static String dealFlutterPageUri(Uri uri) {
        if (uri.toString().startsWith("hupandaxue://")) {
            return uri.toString().split("\\?")[0];
        } else {
            return uri.toString();
        }
    }

    public static void openURL(Activity activity, EventChannel.EventSink eventSink, Uri url) {
        Log.i("king", " openURL  " + url);
        if (url == null) {
            LangUtils.reportError(HPOpenURL.class, "openURL url is null");
            return;
        }

        Log.i("king", " MPAModel.getInstance().get(MPA_KEY_MAINPAGE_STARTED)  " + MPAModel.getInstance().get(MPA_KEY_MAINPAGE_STARTED));
        // Until the main-page flag is set, links are not opened but saved as the pending URL, and
        // a later link overwrites an earlier one.
        if (MPAModel.getInstance().get(MPA_KEY_MAINPAGE_STARTED) != null) {
            // The marker counts anywhere in the link text, not only as a parameter name.
            boolean isNotLoginCanOpen = url.toString().contains("isNotLoginCanOpen");
            if (MPAModel.getInstance().isLogin() || isNotLoginCanOpen) {
                _openURL(activity, eventSink, url);
            } else {
                Toast.makeText(activity, "请先登录湖畔App", Toast.LENGTH_SHORT).show();
            }
        } else {
            MPAModel.getInstance().setVariable(MPA_KEY_PENDING_URL, url.toString());
        }
    }


    /**
     * A bare "/" is ignored, and other paths starting with a slash get the custom scheme's h5 host
     * prepended. Exceptions, including from a null url, are reported, not thrown.
     */
    public static void openH5(String url, Context context) {
        try {
            if (url.equals("/")) {
                return;
            }
            if (url.startsWith("/")) {
                url = "hupandaxue://h5" + url;
            }

            Intent intent;
            //外联页面
            if (url.contains("hpexternallink")) {
                intent = new Intent(context, SafeBrowser.class);
            } else {
                intent = new Intent(context, HPWebViewController.class);
                if (url.startsWith("https://h5")) {
                    String containerData = MPAWebViewClient.getContainerData(context, url);
                    intent.putExtra("containerData", containerData);
                }
            }
            // Starting an activity from a context that is not an activity requires a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("url", url);
            context.startActivity(intent);
        } catch (Exception e) {
            Util.reportError(e);
        }
    }


    /**
     * Keys into the shared model: one flag checked before opening, and one slot holding a deferred
     * link.
     */
    private static final String MPA_KEY_MAINPAGE_STARTED = "MAINPAGE_STARTED";
    private static final String MPA_KEY_PENDING_URL = "PENDING_URL";

    private static void _openURL(Activity activity, EventChannel.EventSink eventSink, Uri url) {
        String host = url.getHost();
        String path = url.getPath();
        Log.i("king", " _openURL " + url.toString());
        if ("h5".equals(host)) {
            openH5(url.toString(), activity);
        } else if ("serverUrlDomain".equals(host)) {
            String urlStr = url.toString().replace("hupandaxue://serverUrlDomain",
                    Env.I().getServerUrlSchema() + "://" + Env.I().getServerUrlDomain());
            openH5(urlStr, activity);
        } else if ("setEnv".equals(host)) {
            // The path after its leading slash names the environment, e.g. /pre gives "pre".
            String env = path != null ? path.substring(1) : null;
            LangUtils.envDialog(activity, env);
        } else if ("cymelin.app".equals(host)) {
            // Wrapper host: the target is the text after the first "url=", with one leading slash
            // removed, then URL-decoded. If decoding fails, the undecoded text is kept.
            String actualURL = url.toString();

            String encodedURL = StringUtils.substringAfter(actualURL, "url=");
            encodedURL = StringUtils.removeStart(encodedURL, "/");
            try {
                encodedURL = URLDecoder.decode(encodedURL, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                LangUtils.reportError(HPOpenURL.class.getSimpleName(), "parse " + encodedURL + " failed");
            }

            if (!encodedURL.contains("://")) {
                if (encodedURL.startsWith("cymelin.webapp")) {
                    encodedURL = "hupandaxue://h5/" + encodedURL;
                } else {
                    encodedURL = "hupandaxue://" + encodedURL;
                }
            } else if (!encodedURL.startsWith("hupandaxue://")) {
                // only the target's own host decides whether it is an external link
                String targetHost = Uri.parse(encodedURL).getHost();
                if (targetHost == null || !(targetHost.endsWith(".cymelin.com") || targetHost.endsWith(".alibaba.net"))) {
                    encodedURL += (encodedURL.contains("?") ? "&" : "?") + "hpexternallink=1";
                }
            } else {
                LangUtils.d(HPOpenURL.class.getSimpleName(), "openURL localhost");
            }

            Uri newUri = Uri.parse(encodedURL);
            // Custom-scheme targets are dispatched again by host; any other scheme opens as a web
            // page.
            if ("hupandaxue".equals(newUri.getScheme())) {
                _openURL(activity, eventSink, newUri);
            } else {
                openH5(encodedURL, activity);
            }
        } else if ("localhost".equals(host)) {
            LangUtils.d(HPOpenURL.class.getSimpleName(), "openURL localhost");
        } else if (eventSink != null){
            Map<String, Object> data = new HashMap();
            data.put("url", url.toString());
            eventSink.success(data);
        } else {
            openFlutterPage(activity, url);
        }
    }
}
