/*
 * Stand-in for the mtop SDK's RemoteBusiness: really sends the call over HTTP (okhttp) to the
 * gateway and reports the answer through the registered listener.
 *
 * Gateway: the system property "mtop.gateway" (a URL prefix such as http://127.0.0.1:8080) when
 * set; otherwise https://<domain> (http:// after protocol(HTTP)), the domain being the one that
 * MtopSetting.setMtopDomain gave the INNER instance for the env mode of Mtop.switchEnvMode.
 * URL: <gateway>/<api lowercase>/<version>/
 * Parameters (query for GET, form body for POST): api, v, data (the request's data text, else its
 * dataParams as JSON, else "{}").
 * Headers: those given through headers(..); x-ttid (the build ttid, else the instance's);
 * x-sid and x-uid (the instance's session from registerSessionInfo, when the request needs a
 * session and one is held); x-app-ver (MtopSetting); x-env-mode (0/1/2); x-need-ecode and
 * x-show-login-ui (true/false); x-use-wua: true after useWua(); x-json-type after setJsonType.
 * Answer: an MtopResponse of the HTTP status and body (see MtopResponse for retCode and the
 * session rule). onSuccess(0, response, null, null) when isApiSuccess, else
 * onError(0, response, null). Any failure before an HTTP answer (no gateway, bad URL or header,
 * I/O error) is onError with retCode ANDROID_SYS_NETWORK_ERROR and response code -1.
 * The call runs on a daemon thread; cancelRequest cancels it and nothing is reported after.
 * useCache(): a successful answer is kept under api+version+data; before sending, a kept answer for
 * the same key goes to IRemoteCacheListener.onCached first.
 */
package com.taobao.tao.remotebusiness;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.StringUtils;
import mtopsdk.mtop.common.MtopCacheEvent;
import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.domain.JsonTypeEnum;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.domain.ProtocolEnum;
import mtopsdk.mtop.global.MtopConfig;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopSetting;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RemoteBusiness {

    /** System property: URL prefix of the gateway, in place of the env mode's domain. */
    public static final String GATEWAY_PROPERTY = "mtop.gateway";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RemoteBusiness");
            t.setDaemon(true);
            return t;
        }
    });

    /** Successful answers kept by useCache(), by api+version+data. */
    private static final Map<String, MtopResponse> cache = new ConcurrentHashMap<>();

    private final MtopRequest request;
    private final String ttid;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private MethodEnum method = MethodEnum.GET;
    private ProtocolEnum protocol;
    private JsonTypeEnum jsonType;
    private boolean showLoginUI = true;
    private boolean useCache;
    private boolean useWua;
    private MtopListener listener;
    private volatile boolean cancelled;
    private volatile Call call;

    private RemoteBusiness(MtopRequest request, String ttid) {
        this.request = request;
        this.ttid = ttid;
    }

    public static RemoteBusiness build(MtopRequest request, String ttid) {
        return new RemoteBusiness(request, ttid);
    }

    public RemoteBusiness showLoginUI(boolean show) {
        showLoginUI = show;
        return this;
    }

    public RemoteBusiness protocol(ProtocolEnum protocol) {
        this.protocol = protocol;
        return this;
    }

    public RemoteBusiness useCache() {
        useCache = true;
        return this;
    }

    public RemoteBusiness useWua() {
        useWua = true;
        return this;
    }

    public RemoteBusiness reqMethod(MethodEnum method) {
        if (method != null) {
            this.method = method;
        }
        return this;
    }

    /** Adds to the headers given so far. */
    public RemoteBusiness headers(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    public RemoteBusiness setJsonType(JsonTypeEnum jsonType) {
        this.jsonType = jsonType;
        return this;
    }

    public RemoteBusiness registeListener(MtopListener listener) {
        this.listener = listener;
        return this;
    }

    /** Sends the call on a background thread; the answer goes to the listener. */
    public void startRequest() {
        cancelled = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    /** Cancels the call in flight; its answer is no longer reported. */
    public void cancelRequest() {
        cancelled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    private void send() {
        String api = request.getApiName();
        String v = request.getVersion();
        String data = request.getData();
        if (StringUtils.isBlank(data)) {
            data = request.dataParams != null ? JSON.toJSONString(request.dataParams) : "{}";
        }
        String key = api + "|" + v + "|" + data;
        if (useCache && listener instanceof IRemoteCacheListener) {
            MtopResponse kept = cache.get(key);
            if (kept != null && !cancelled) {
                ((IRemoteCacheListener) listener).onCached(new MtopCacheEvent(kept), null, null);
            }
        }

        MtopResponse response;
        try {
            Call c = client.newCall(buildHttpRequest(api, v, data));
            call = c;
            if (cancelled) {
                c.cancel();
            }
            try (Response r = c.execute()) {
                ResponseBody body = r.body();
                response = new MtopResponse(api, v, r.code(), body == null ? null : body.bytes());
            }
        } catch (IOException | RuntimeException e) {
            response = new MtopResponse(api, v, MtopResponse.NETWORK_ERROR, String.valueOf(e.getMessage()));
        }
        if (useCache && response.isApiSuccess()) {
            cache.put(key, response);
        }
        deliver(response);
    }

    private Request buildHttpRequest(String api, String v, String data) {
        Mtop mtop = Mtop.getMtopInstance(Mtop.INNER);
        MtopConfig config = mtop == null ? null : mtop.getMtopConfig();
        EnvModeEnum envMode = config == null ? EnvModeEnum.ONLINE : config.envMode;

        String base = System.getProperty(GATEWAY_PROPERTY);
        if (StringUtils.isBlank(base)) {
            String domain = MtopSetting.getMtopDomain(Mtop.INNER, envMode);
            if (StringUtils.isBlank(domain)) {
                throw new IllegalStateException("no gateway for env mode " + envMode);
            }
            base = (protocol == ProtocolEnum.HTTP ? "http://" : "https://") + domain;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpUrl url = HttpUrl.parse(base + "/" + String.valueOf(api).toLowerCase() + "/" + v + "/");
        if (url == null) {
            throw new IllegalArgumentException("bad gateway URL: " + base);
        }

        Request.Builder b = new Request.Builder();
        if (method == MethodEnum.POST) {
            b.url(url).post(new FormBody.Builder()
                    .add("api", String.valueOf(api)).add("v", String.valueOf(v)).add("data", data).build());
        } else {
            b.url(url.newBuilder().addQueryParameter("api", api).addQueryParameter("v", v)
                    .addQueryParameter("data", data).build()).get();
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                b.header(e.getKey(), e.getValue());
            }
        }
        String t = StringUtils.isNotBlank(ttid) ? ttid : config == null ? null : config.ttid;
        if (StringUtils.isNotBlank(t)) {
            b.header("x-ttid", t);
        }
        if (config != null && request.isNeedSession() && StringUtils.isNotBlank(config.sid)) {
            b.header("x-sid", config.sid);
            if (StringUtils.isNotBlank(config.uid)) {
                b.header("x-uid", config.uid);
            }
        }
        String appVersion = MtopSetting.getAppVersion(Mtop.INNER);
        if (StringUtils.isNotBlank(appVersion)) {
            b.header("x-app-ver", appVersion);
        }
        b.header("x-env-mode", String.valueOf(envMode.getEnvMode()));
        b.header("x-need-ecode", String.valueOf(request.isNeedEcode()));
        b.header("x-show-login-ui", String.valueOf(showLoginUI));
        if (useWua) {
            b.header("x-use-wua", "true");
        }
        if (jsonType != null) {
            b.header("x-json-type", jsonType.name().toLowerCase());
        }
        return b.build();
    }

    private void deliver(MtopResponse response) {
        if (cancelled || !(listener instanceof IRemoteListener)) {
            return;
        }
        IRemoteListener l = (IRemoteListener) listener;
        if (response.isApiSuccess()) {
            l.onSuccess(0, response, null, null);
        } else {
            l.onError(0, response, null);
        }
    }
}
