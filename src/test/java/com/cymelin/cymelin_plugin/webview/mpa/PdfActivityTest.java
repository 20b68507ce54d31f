package com.cymelin.cymelin_plugin.webview.mpa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.cymelin.testing.AppTest;
import com.taobao.SharedPrefsUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 11: PdfActivity. Robolectric's PdfRenderer can't open a file here: new PdfRenderer fails
 * inside (InaccessibleObjectException, or NoSuchMethodError from its native part). So the job runs
 * up to the renderer: download, checksum, cache check and the file handed to new PdfRenderer; the
 * pages in the ViewPager with the indicator 1/N are not reached.
 */
public class PdfActivityTest extends AppTest {

    private static final byte[] PDF = "%PDF-1.4 course".getBytes();
    private final MockWebServer server = new MockWebServer();
    private String url;
    private File saved;

    @Before
    public void startServer() throws Exception {
        server.start();
        url = server.url("/files/c1.pdf?v=2").toString();
        saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "c1.pdf");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static PdfActivity open(Intent intent) {
        return Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
    }

    private String storedChecksum() {
        return SharedPrefsUtil.getValue(RuntimeEnvironment.getApplication(), "PDF_MD5", saved.getPath(), null);
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /**
     * The server answers only now (until then the download waits for it); then waits for the
     * download thread's message to the screen and runs it, answering what it threw.
     */
    private Throwable answer(MockResponse response) throws Exception {
        server.enqueue(response.setBody(new okio.Buffer().write(PDF)));
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        try {
            idle();
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    /** The screen got as far as new PdfRenderer: thrown out of the looper, or reported by BaseActivity. */
    private static void assertReachedRenderer(Throwable thrown) {
        List<ShadowLog.LogItem> reported = ShadowLog.getLogsForTag("Util");
        if (thrown == null && !reported.isEmpty()) {
            thrown = reported.get(reported.size() - 1).throwable;
        }
        assertTrue(String.valueOf(thrown), Log.getStackTraceString(thrown).contains("PdfRenderer.<init>"));
    }

    /** A new screen for the same url reaches the renderer, and the server saw just the one download. */
    private void assertOpensCachedFileWithoutDownload() {
        ShadowLog.reset();
        Throwable thrown = null;
        try {
            open(new Intent().putExtra("url", url));
        } catch (Throwable t) {
            thrown = t;
        }
        assertReachedRenderer(thrown);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void downloadsOnceWithChecksumThenOpensCachedFileWithoutDownload() throws Exception {
        PdfActivity screen = open(new Intent().putExtra("url", url));
        assertReachedRenderer(answer(new MockResponse()));
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
        assertEquals(md5(PDF), storedChecksum());
        assertEquals("/files/c1.pdf?v=2", server.takeRequest().getPath());
        screen.finish();

        assertOpensCachedFileWithoutDownload();
        assertTrue(saved.exists());
    }

    @Test
    public void quotedEtagIsStoredBareSoTheCacheOpensAndMismatchesDownloadAgain() throws Exception {
        Files.write(saved.toPath(), "old".getBytes());
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "PDF_MD5", saved.getPath(), md5(PDF));
        open(new Intent().putExtra("url", url));
        assertReachedRenderer(answer(new MockResponse().setHeader("ETag", "\"" + md5(PDF) + "\"")));
        assertEquals(1, server.getRequestCount());
        assertEquals(md5(PDF), storedChecksum());
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));

        // the next open takes the cached file without a download
        assertOpensCachedFileWithoutDownload();

        // an ETag that is not the file's checksum: the download is refused and dropped
        Files.delete(saved.toPath());
        PdfActivity screen = open(new Intent().putExtra("url", url));
        assertNull(answer(new MockResponse().setHeader("ETag", "abc")));
        assertEquals(2, server.getRequestCount());
        assertEquals("abc", storedChecksum());
        assertEquals("该课件无法打开!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertFalse(saved.exists());
    }

    @Test
    public void failedDownloadOrNoUrlToastsAndFinishes() throws Exception {
        PdfActivity screen = open(new Intent().putExtra("url", url));
        assertNull(answer(new MockResponse().setResponseCode(404)));
        assertEquals("课件下载失败，请重试!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertFalse(saved.exists() || new File(saved.getPath() + ".part").exists());
        assertNull(storedChecksum());

        screen = open(new Intent());
        assertEquals("该课件无法打开!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
