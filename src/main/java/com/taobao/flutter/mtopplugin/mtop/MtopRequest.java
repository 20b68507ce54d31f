/*
 * Runs remote API calls from a caller-supplied parameter map and delivers one JSON result per call
 * to an MtopCallback on the Android main thread. send moves work onto a shared single-thread
 * scheduled executor. There, parseParams turns the map into MtopServerParams, buildRequest and
 * buildRemoteBusiness configure the SDK call, and an RbListener is registered before startRequest.
 * The listener's SDK callbacks hand the response back to the executor, where parseResult turns it
 * into an MtopResult. dispatchToMainThread posts that result to mHandler, which calls the
 * callback's success or failed method. Local failures are marked in the "ret" array with
 * HY_FAILED, HY_PARAM_ERR or ERR_SID_INVALID.
 */
package com.taobao.flutter.mtopplugin.mtop;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.tao.remotebusiness.IRemoteCacheListener;
import com.taobao.tao.remotebusiness.IRemoteListener;
import com.taobao.tao.remotebusiness.RemoteBusiness;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.common.MtopCacheEvent;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.JsonTypeEnum;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.domain.ProtocolEnum;
import mtopsdk.mtop.global.SDKConfig;

public class MtopRequest {


    private static final String TAG = "WMLMtopRequest";
    private static final String ERR_SID_INVALID = "ERR_SID_INVALID";
    private static final String AUTO_LOGIN_ONLY = "AutoLoginOnly";
    private static final String AUTO_LOGIN_WITH_MANUAL = "AutoLoginAndManualLogin";
    private static final String FAIL = "HY_FAILED";
    private static final String PARAM_ERR = "HY_PARAM_ERR";

    //通知返回消息
    private static final int NOTIFY_RESULT = 500;


    //用于分发消息到主线程
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == NOTIFY_RESULT && msg.obj instanceof MtopResult) {
                MtopResult result = (MtopResult) msg.obj;
                try {
                    // Results without a callback are dropped silently; getResult cannot be null
                    // because MtopResult.setData ignores null, so the callback check is the one
                    // that decides.
                    if (result.getCallback() != null && result.getResult() != null) {
                        MtopCallback callback = result.getCallback();
                        // Reparses toString into a new object, so the callback receives a fresh
                        // JSONObject rather than the MtopResult's own, and a set dataString takes
                        // precedence over the result map.
                        JSONObject resultData = JSON.parseObject(result.toString());

                        if (result.isSuccess()) {

                            callback.success(resultData);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", result.apiName);
                            jsonObject.put("rt", result.requestTime);

                        } else {

                            // A body that already has a "result" key is passed through untouched.
                            // Example: a timeout with no cached response arrives as
                            // {"ret":["HY_FAILED"],"code":"-1"} with retCode null, so it gains
                            // result null, message and errMsg ["HY_FAILED"], and errCode "-1".
                            if (!resultData.containsKey("result")) {
                                resultData.put("result", result.getRetCode());
                                resultData.put("message", resultData.get("ret"));
                                // 补充errMsg&errCode字段
                                Object errMsg = resultData.get("ret");
                                String errCode = resultData.getString("code");
                                resultData.put("errMsg", errMsg);
                                resultData.put("errCode", errCode);

                            }

                            callback.failed(resultData);

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", result.apiName);
                            jsonObject.put("rt", result.requestTime);

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };


    /**
     * 发送请求
     */
    public void send(final Map params, final MtopCallback callback) {

        // Work leaves the caller's thread at once. A null map makes params.get below throw, so it
        // is reported through the catch as HY_FAILED rather than HY_PARAM_ERR.
        scheduledExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {

                    MtopServerParams mtopParams = parseParams(params);
                    // userAgent must be a String when present; any other type throws
                    // ClassCastException and ends in the HY_FAILED path.
                    String userAgent = (String) params.get("userAgent");
                    doSend(mtopParams, userAgent, callback);

                } catch (Exception e) {
                    TBSdkLog.e(TAG, "send Request failed" + e);
                    MtopResult result = new MtopResult(callback);
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(FAIL);
                    result.addData("ret", jsonArray);
                    dispatchToMainThread(result);
                }
            }
        });
    }

    /**
     * 执行请求
     */
    private void doSend(MtopServerParams params, String userAgent, final MtopCallback callback) {
        try {
            // parseParams returns null for a missing api or v or a value of the wrong type, and
            // that is reported as HY_PARAM_ERR.
            if (params == null) {
                MtopResult result = new MtopResult(callback);
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(PARAM_ERR);
                result.addData("ret", jsonArray);
                dispatchToMainThread(result);
                return;
            }

            mtopsdk.mtop.domain.MtopRequest mtopRequest = buildRequest(params);
            final RemoteBusiness remoteBusiness = buildRemoteBusiness(mtopRequest, params, userAgent);
            // startTime is taken here, so the result's requestTime covers the whole SDK round trip
            // plus parsing.
            remoteBusiness.registeListener(new RbListener(callback, remoteBusiness, params.timer, mtopRequest.getApiName(), System.currentTimeMillis()));
            remoteBusiness.startRequest();

        } catch (Exception e) {
            TBSdkLog.e(TAG, "send Request failed" + e);
            MtopResult result = new MtopResult(callback);
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(FAIL);
            result.addData("ret", jsonArray);
            dispatchToMainThread(result);
        }
    }


    /**
     * 外部发送请求入口
     */
    public void request(Map params, MtopCallback callback) {
        send(params, callback);
    }


    /**
     * 请求监听
     */
    private class RbListener implements IRemoteListener, IRemoteCacheListener {

        private MtopCallback callback;
        private String apiName;
        private long startTime;
        private MtopResponse cachedResponse;

        /**
         * Milliseconds to wait after a cache event before answering from cache; comes from
         * "timeout", default 20000.
         */
        private long timer;
        /**
         * Both flags are read and written only inside synchronized methods, so whichever of
         * onTimeOut or a network callback runs first wins, and the other returns early.
         */
        private boolean isTimeout = false;
        private boolean isFinish = false;

        /**
         * Held weakly so the listener alone does not keep the RemoteBusiness reachable; onTimeOut
         * can cancel it only while it is still reachable.
         */
        private WeakReference<RemoteBusiness> rbWeakRef;

        public RbListener(MtopCallback callback, RemoteBusiness rb, long timeout, String apiName, long startTime) {
            this.callback = callback;
            this.timer = timeout;
            this.apiName = apiName;
            this.startTime = startTime;
            rbWeakRef = new WeakReference<RemoteBusiness>(rb);
        }


        /**
         * Runs on the executor after the delay armed in onCached. Unless a network callback
         * already finished, it marks the timeout, cancels the request and answers with the cached
         * response.
         */
        public synchronized void onTimeOut() {
            if (isFinish) {
                return;
            }
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d(TAG, "callback onTimeOut");
            }
            isTimeout = true;
            RemoteBusiness rb = rbWeakRef.get();
            if (rb != null) {
                rb.cancelRequest();
            }

            // If cachedResponse is null, parseResult reports the timeout shape with code "-1".
            MtopResult result = parseResult(callback, cachedResponse, apiName, startTime);
            dispatchToMainThread(result);
        }

        @Override
        public synchronized void onSuccess(int i, MtopResponse response, BaseOutDo baseOutDo, Object o) {
            // A null response is ignored without setting isFinish, so a pending timeout can still
            // answer the caller.
            if (response == null) {
                return;
            }
            // After a timeout has answered from cache, a late network response is dropped, so the
            // callback is not invoked twice.
            if (isTimeout) {
                return;
            }
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d(TAG, "RemoteBusiness callback onSuccess");
            }
            isFinish = true;
            // Parsing moves off the SDK's callback thread onto the shared executor; isFinish is
            // already set, so a timer firing before this task runs still returns early.
            scheduledExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    MtopResult result = parseResult(callback, response, apiName, startTime);
                    dispatchToMainThread(result);
                }
            });

        }

        @Override
        public synchronized void onError(int i, MtopResponse response, Object o) {
            // Same guards as onSuccess; success or failure is decided in parseResult from the
            // response itself, not from which callback fired.
            if (response == null) {
                return;
            }
            if (isTimeout) {
                return;
            }
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d(TAG, "RemoteBusiness callback onError");
            }
            isFinish = true;
            scheduledExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    MtopResult result = parseResult(callback, response, apiName, startTime);
                    dispatchToMainThread(result);
                }
            });
        }

        @Override
        public synchronized void onCached(MtopCacheEvent mtopCacheEvent, BaseOutDo baseOutDo, Object o) {
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d(TAG, "RemoteBusiness callback onCached");
            }
            // The timeout timer is armed only here, so a request that never produces a cache event
            // has no local timeout.
            if (mtopCacheEvent == null) {
                return;
            }
            cachedResponse = mtopCacheEvent.getMtopResponse();
            // Goes to the single-thread executor, so the timeout task queues behind any task
            // already running there.
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    onTimeOut();
                }
            }, timer, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * 分发消息到主线程
     */
    private void dispatchToMainThread(MtopResult res) {
        // obtainMessage ties the message to mHandler, so sendToTarget queues it on the main looper
        // regardless of the calling thread.
        mHandler.obtainMessage(NOTIFY_RESULT, res).sendToTarget();
    }


    /**
     * 构建业务请求对象
     */
    private mtopsdk.mtop.domain.MtopRequest buildRequest(MtopServerParams params) {
        mtopsdk.mtop.domain.MtopRequest mtopRequest = new mtopsdk.mtop.domain.MtopRequest();
        mtopRequest.setApiName(params.api);
        mtopRequest.setVersion(params.v);
        mtopRequest.setNeedEcode(params.ecode);
        // A session is always requested; needLogin drives only setNeedEcode.
        mtopRequest.setNeedSession(true);


        // The body string is set only when non-blank; dataParams is assigned from getDataMap in
        // either case.
        if (StringUtils.isNotBlank(params.dataString)) {
            mtopRequest.setData(params.dataString);
        }
        mtopRequest.dataParams = params.getDataMap();

        return mtopRequest;
    }


    /**
     * 构建发送mtop请求的对象
     */
    private RemoteBusiness buildRemoteBusiness(mtopsdk.mtop.domain.MtopRequest mtopRequest, MtopServerParams params, String userAgent) {
        // Falls back to the SDK's global ttid when none is given or it is blank.
        RemoteBusiness mtopBusiness = RemoteBusiness.build(mtopRequest, StringUtils.isBlank(params.ttid) ? SDKConfig.getInstance().getGlobalTtid() : params.ttid);

        // The login UI is suppressed only for "AutoLoginOnly"; the default
        // "AutoLoginAndManualLogin" or any other value allows it.
        mtopBusiness.showLoginUI(!params.sessionOption.equals(AUTO_LOGIN_ONLY));
        //强制http
        if (isMtopDowngrade()) {
            mtopBusiness.protocol(ProtocolEnum.HTTP);
        }
        // Cache use is enabled on every call; RbListener's timeout starts only from the cache
        // callback.
        mtopBusiness.useCache();
        // secType above zero turns on useWua; zero, which is the default when absent, or a
        // negative value leaves it off.
        if (params.wuaFlag > 0) {
            mtopBusiness.useWua();
        }

        mtopBusiness.reqMethod(params.post ? MethodEnum.POST : MethodEnum.GET);
        if (params.getHeaders() != null) {
            mtopBusiness.headers(params.getHeaders());
        }

        // 添加useragent自定义header
        if (StringUtils.isNotBlank(userAgent)) {
            Map<String, String> x_ua_map = new HashMap<>();
            x_ua_map.put("x-ua", userAgent);
            mtopBusiness.headers(x_ua_map);
        }


        // The answer's JSON type, when dataType asks for one; else the SDK default.
        if (!StringUtils.isBlank(params.dataType) && ("json".equals(params.dataType) || "originaljson".equals(params.dataType))) {
            // Only the two exact lowercase values reach valueOf, e.g. "originaljson" becomes
            // ORIGINALJSON, so no other string reaches valueOf here.
            mtopBusiness.setJsonType(JsonTypeEnum.valueOf(params.dataType.toUpperCase()));
        }


        return mtopBusiness;
    }


    /**
     * 解析参数
     */
    private MtopServerParams parseParams(Map mparams) {
        // Returns null like every other invalid case; the catch below does the same for wrong
        // value types, since each cast throws ClassCastException.
        if (mparams == null) {
            return null;
        }

        try {
            MtopServerParams p = new MtopServerParams();
            p.api = (String) mparams.get("api");
            // api and v are mandatory; a blank or missing value for either makes the whole request
            // invalid.
            if (StringUtils.isBlank(p.api)) {
                return null;
            }
            p.v = (String) mparams.get("v");
            if (StringUtils.isBlank(p.v)) {
                return null;
            }
            String type = (String) mparams.get("type");
            // Example: "get" gives post false and keeps type "get" as written; null, "PUT" or
            // anything else gives post true and type "POST".
            if ("GET".equalsIgnoreCase(type) || "POST".equalsIgnoreCase(type)) {
                p.post = type.equalsIgnoreCase("POST");
                p.type = type;
            } else {
                p.post = true; //默认POST请求
                p.type = "POST";
            }

            // ecode is true only when needLogin is present and true. A present null throws on
            // unboxing and a non-Boolean throws on the cast, and both end in null.
            p.ecode = mparams.containsKey("needLogin")
                    && (mparams.containsKey("needLogin")
                    && (Boolean) mparams.get("needLogin"));
            p.dataType = (String) mparams.get("dataType");

            // secType and timeout must be Integer when present; a Long or String fails the cast.
            p.wuaFlag = mparams.containsKey("secType") ? (Integer) mparams.get("secType") : 0;


            p.ttid = (String) mparams.get("ttid");
            p.timer = mparams.containsKey("timeout") ? (Integer) mparams.get("timeout") : 20000;
            p.sessionOption = mparams.containsKey("sessionOption") ? (String) mparams.get("sessionOption") : AUTO_LOGIN_WITH_MANUAL;

            // "data" is used twice: as a map through addData for dataParams, and serialized to a
            // JSON string for the request body.
            p.addData((Map) mparams.get("data"));
            p.dataString = JSON.toJSONString(mparams.get("data"));

            Map headers = (Map) mparams.get("headers");
            // Empty header maps are skipped.
            if (headers != null && headers.size() > 0) {
                p.addHeader(headers);
            }
            return p;
        } catch (Exception e) {
            TBSdkLog.e(TAG, "parseParams: failed exception is " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * 解析结果
     */
    private MtopResult parseResult(MtopCallback callback, MtopResponse response, String apiName, long startTime) {

        // start is used only for the cost log below; requestTime is measured from doSend's
        // startTime instead.
        long start = System.currentTimeMillis();
        MtopResult result = new MtopResult(callback);

        // Every result starts as a failure with ret ["HY_FAILED"]; later steps only overwrite it.
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(FAIL);
        result.addData("ret", jsonArray);


        // A null response comes from a timeout with no cached data and gets code "-1".
        if (response == null) {
            result.addData("code", "-1");
            result.apiName = apiName;
            result.requestTime = System.currentTimeMillis() - startTime;
            TBSdkLog.d(TAG, "parseResult: time out");
            return result;
        }

        result.addData("code", String.valueOf(response.getResponseCode()));

        // Session-invalid responses stop here with ret ["ERR_SID_INVALID"] and keep the HTTP code,
        // without reading the body.
        if (response.isSessionInvalid()) {
            JSONArray jsonArray2 = new JSONArray();
            jsonArray2.add(ERR_SID_INVALID);
            result.addData("ret", jsonArray2);
            result.apiName = apiName;
            result.requestTime = System.currentTimeMillis() - startTime;
            return result;
        }

        try {
            if (response.getBytedata() != null) {
                // setData replaces the whole prefilled object, so the body's own fields, including
                // its own ret, replace ["HY_FAILED"]; code and an empty stat object are then
                // added.
                JSONObject data = JSONObject.parseObject(new String(response.getBytedata(), "utf-8"));
                data.put("code", String.valueOf(response.getResponseCode()));
                data.put("stat", new JSONObject());
                result.setData(data);
            }

            // If decoding throws, this is skipped and even an API success is reported as a failure
            // with the prefilled ret. retCode is set only on failure, and handleMessage copies it
            // into "result".
            if (response.isApiSuccess()) {
                result.setSuccess(true);
            } else {
                result.setRetCode(response.getRetCode());
            }
        } catch (Exception e) {
            if (TBSdkLog.isPrintLog()) {
                TBSdkLog.e(TAG, "parseResult mtop response parse fail, content: " + response.toString());
            }
        }

        if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
            TBSdkLog.d(TAG, "parseResult cost time(ms):" + (System.currentTimeMillis() - start));
        }

        // requestTime counts from the listener's creation in doSend up to now.
        result.apiName = apiName;
        result.requestTime = System.currentTimeMillis() - startTime;

        return result;
    }

    //是否强制http
    private static boolean isMtopDowngrade() {

        return false;
    }

    //用来执行本地业务
    private static ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

}
