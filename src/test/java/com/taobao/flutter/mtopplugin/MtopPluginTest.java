/*
 * Drives mtop_plugin "request" end to end through the Dart messenger against a MockWebServer that
 * plays the mtop gateway. Each test checks both the answer handed back to Dart and the HTTP
 * request the server recorded. setUp starts the server, points the mtop.gateway system property at
 * it, starts MainActivity and calls initSDKAfterUserAgree, so every test begins with an
 * initialised SDK; tearDown clears the property and shuts the server down. Answers are posted from
 * request threads, so await keeps idling the main looper until the MethodResult is answered.
 */
package com.taobao.flutter.mtopplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import anetwork.channel.config.NetworkConfigCenter;

import com.alibaba.fastjson.JSON;
import com.cymelin.testing.AppTest;
import com.taobao.Env;

import io.flutter.embedding.engine.dart.MethodResult;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Dart side calls mtop_plugin "request"; the mtop client sends it to a local gateway. */
public class MtopPluginTest extends AppTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test has its own server and
     * request queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // url("/gw") yields an http address on the server's port, and requests then arrive on
        // paths under /gw.
        System.setProperty("mtop.gateway", server.url("/gw").toString());
        startMain();
        call("cymelin_plugin", "initSDKAfterUserAgree", new HashMap<>());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("mtop.gateway");
        server.shutdown();
    }

    /** The whole job: login registers the session, request reaches the gateway with every option. */
    @Test
    public void requestSendsOptionsAndSessionAndAnswersData() throws Exception {
        Map<String, Object> login = new HashMap<>();
        login.put("sid", "sid-17");
        login.put("uid", "u-17");
        login.put("role", "student");
        login.put("name", "Ann");
        // Logging in first registers sid and uid, which the request then carries as x-sid and
        // x-uid.
        assertEquals("success", call("cymelin_plugin", "login", login).value());
        // MockWebServer serves queued responses in order, so the response is queued before the
        // call that consumes it.
        server.enqueue(new MockResponse().setBody("{\"ret\":[\"SUCCESS::ok\"],\"data\":{\"n\":1}}"));

        // Each option below shows up in the request: get sends a GET with data in the query,
        // userAgent goes to x-ua, needLogin gives x-need-ecode true, secType 1 gives x-use-wua
        // true, AutoLoginOnly gives x-show-login-ui false, and dataType goes to x-json-type.
        Map<String, Object> args = request("mtop.course.list", map("id", 7));
        args.put("type", "get");
        args.put("headers", map("x-biz", "b1"));
        args.put("userAgent", "ua/1");
        args.put("needLogin", true);
        args.put("secType", 1);
        args.put("ttid", "tt-1");
        args.put("sessionOption", "AutoLoginOnly");
        args.put("dataType", "originaljson");
        MethodResult r = await(call("mtop_plugin", "request", args));

        // The answer's data is the gateway body as a string, so it is parsed and its inner data
        // read.
        Map<?, ?> data = JSON.parseObject((String) ((Map<?, ?>) r.value()).get("data"));
        assertEquals(1, ((Map<?, ?>) data.get("data")).get("n"));
        // takeRequest with a timeout returns null after 5 s, so a request that never arrives fails
        // on the next line instead of hanging.
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", req.getMethod());
        // The path is /gw/<api>/<v>/.
        assertEquals("/gw/mtop.course.list/1.0/", req.getRequestUrl().encodedPath());
        assertEquals("{\"id\":7}", req.getRequestUrl().queryParameter("data"));
        assertEquals("b1", req.getHeader("x-biz"));
        assertEquals("ua/1", req.getHeader("x-ua"));
        assertEquals("tt-1", req.getHeader("x-ttid"));
        assertEquals("sid-17", req.getHeader("x-sid"));
        assertEquals("u-17", req.getHeader("x-uid"));
        assertEquals("true", req.getHeader("x-need-ecode"));
        assertEquals("true", req.getHeader("x-use-wua"));
        assertEquals("false", req.getHeader("x-show-login-ui"));
        assertEquals("originaljson", req.getHeader("x-json-type"));
    }

    /** Missing options: POST with the data in the form, the SDK's global ttid, login UI allowed. */
    @Test
    public void defaultsAndFailureAnswerFirstErrMsg() throws Exception {
        // Only the first ret entry becomes errMsg, and errCode is the HTTP status 200 as a string.
        server.enqueue(new MockResponse().setBody("{\"ret\":[\"FAIL_BIZ_FULL::no seat\",\"more\"]}"));
        Map<?, ?> v = (Map<?, ?>) await(call("mtop_plugin", "request",
                request("mtop.seat.take", map("seat", "defaults")))).value();

        assertEquals("200", v.get("errCode"));
        assertEquals("FAIL_BIZ_FULL::no seat", v.get("errMsg"));
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", req.getMethod());
        // Without a type the request is a POST with data sent URL-encoded in the form body; this
        // is {"seat":"defaults"} encoded.
        assertTrue(req.getBody().readUtf8().contains("data=%7B%22seat%22%3A%22defaults%22%7D"));
        // With no ttid option, the SDK's global one from Env is sent.
        assertEquals(Env.I().getTTID(), req.getHeader("x-ttid"));
        assertEquals("false", req.getHeader("x-need-ecode"));
        assertEquals("true", req.getHeader("x-show-login-ui"));
        // With no secType and no userAgent, neither header is sent at all.
        assertNull(req.getHeader("x-use-wua"));
        assertNull(req.getHeader("x-ua"));
    }

    /** api and v are required: HY_PARAM_ERR and nothing is sent. */
    @Test
    public void missingApiOrVersionIsParamError() throws Exception {
        Map<String, Object> noApi = request(null, map("k", "noApi"));
        Map<String, Object> blankV = request("mtop.a", map("k", "blankV"));
        // A v of only whitespace counts as missing, the same as a null api.
        blankV.put("v", " ");
        for (Map<String, Object> args : new Map[]{noApi, blankV}) {
            Map<?, ?> v = (Map<?, ?>) await(call("mtop_plugin", "request", args)).value();
            assertEquals("HY_PARAM_ERR", v.get("errMsg"));
            assertNull(v.get("errCode"));
        }
        // Neither call reached the server.
        assertEquals(0, server.getRequestCount());
    }

    /** A session the gateway refuses answers ERR_SID_INVALID; no gateway answers HY_FAILED, -1. */
    @Test
    public void invalidSessionAndNetworkError() throws Exception {
        // A 401 answer becomes ERR_SID_INVALID, with the status as errCode.
        server.enqueue(new MockResponse().setResponseCode(401));
        Map<?, ?> v = (Map<?, ?>) await(call("mtop_plugin", "request",
                request("mtop.me", map("k", "sid")))).value();
        assertEquals("ERR_SID_INVALID", v.get("errMsg"));
        assertEquals("401", v.get("errCode"));

        // Port 0 picks a free port, and the socket is closed at the end of the try, so the gateway
        // then points at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mtop.gateway", "http://127.0.0.1:" + closed.getLocalPort());
        }
        v = (Map<?, ?>) await(call("mtop_plugin", "request",
                request("mtop.me", map("k", "net")))).value();
        assertEquals("HY_FAILED", v.get("errMsg"));
        assertEquals("-1", v.get("errCode"));
    }

    /** The kept answer is delivered when the network is slower than the timeout; else the network wins. */
    @Test
    public void cachedAnswerOnTimeoutNetworkAnswerWhenFirst() throws Exception {
        // nanoTime makes the data unique, so the first call cannot be answered from an answer kept
        // for another test.
        Map<String, Object> args = request("mtop.news", map("k", "cache-" + System.nanoTime()));
        server.enqueue(new MockResponse().setBody("{\"ret\":[\"SUCCESS\"],\"data\":{\"n\":\"first\"}}"));
        assertEquals("first", answerN(args));

        // A 300 ms timeout against a 3 s header delay means the network loses, and the kept
        // "first" answer is delivered.
        args.put("timeout", 300);
        server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS)
                .setBody("{\"ret\":[\"SUCCESS\"],\"data\":{\"n\":\"slow\"}}"));
        assertEquals("first", answerN(args));

        // With 5000 ms the immediate response wins, and "fresh" is answered.
        args.put("timeout", 5000);
        server.enqueue(new MockResponse().setBody("{\"ret\":[\"SUCCESS\"],\"data\":{\"n\":\"fresh\"}}"));
        assertEquals("fresh", answerN(args));
    }

    /** initMtop: wsgConfIndex 2 is the TEST env mode; the SPDY and SSL switches follow Env. */
    @Test
    public void initMtopEnvModeAndSwitches() throws Exception {
        setEnv("wsgConfIndex", 2);
        setEnv("spdy", true);
        setEnv("ssl", false);
        // initSDKAfterUserAgree runs again after the Env fields are changed, so initMtop reads the
        // new values.
        call("cymelin_plugin", "initSDKAfterUserAgree", new HashMap<>());
        assertTrue(NetworkConfigCenter.isSpdyEnabled());
        assertFalse(NetworkConfigCenter.isSSLEnabled());

        server.enqueue(new MockResponse().setBody("{\"ret\":[\"SUCCESS\"]}"));
        await(call("mtop_plugin", "request", request("mtop.env", map("k", "env"))));
        assertEquals("2", server.takeRequest(5, TimeUnit.SECONDS).getHeader("x-env-mode"));
    }

    /**
     * Writes a field of the Env.I() singleton by reflection; AppTest forgets that instance after
     * each test.
     */
    private static void setEnv(String field, Object value) throws Exception {
        Field f = Env.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(Env.I(), value);
    }

    private static Object answerN(Map<String, Object> args) throws Exception {
        Map<?, ?> v = (Map<?, ?>) await(call("mtop_plugin", "request", args)).value();
        // Reads the gateway's data.n from the body string inside the answer.
        return ((Map<?, ?>) JSON.parseObject((String) v.get("data")).get("data")).get("n");
    }

    private static Map<String, Object> request(String api, Object data) {
        Map<String, Object> args = map("api", api);
        args.put("v", "1.0");
        args.put("data", data);
        return args;
    }

    private static Map<String, Object> map(String k, Object v) {
        Map<String, Object> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    /** Runs the main looper until the answer posted from the request threads arrives. */
    private static MethodResult await(MethodResult r) throws InterruptedException {
        // Up to 500 rounds of 10 ms (about 5 s); each idle runs whatever the request threads
        // posted to the main looper.
        for (int i = 0; i < 500 && !r.isAnswered(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("answered", r.isAnswered());
        return r;
    }
}
