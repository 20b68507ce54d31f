/*
 * Opens PdfActivity under Robolectric against a MockWebServer, covering first download, checksum
 * storage, reuse of the cached file, and the failure paths. The PDF is downloaded to a file named
 * after the url's last path segment, and its MD5 is kept in shared preferences keyed by that file
 * path. The download runs off the main thread and posts its result to the main looper, so each
 * test queues the server's answer through answer() and lets the looper run it. The checks then
 * read the pager, the indicator, the saved file, the stored checksum, the toasts and the server's
 * request count.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.testing.AppTest;
import com.taobao.SharedPrefsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * PdfActivity: download, checksum, cache check, then the pages in the ViewPager with the
 * indicator 1/N (the host's PdfRenderer is the stand-in in stubs/robolectric).
 */
public class PdfActivityTest extends AppTest {

    /**
     * Built once for the class, so every download and checksum in the tests uses the same bytes.
     */
    private static final byte[] PDF = twoPages();
    private final MockWebServer server = new MockWebServer();
    /**
     * The query v=2 is sent with the download but is not part of the saved file name.
     */
    private String url;
    private File saved;

    /** A course of two pages, each a red square on white. */
    private static byte[] twoPages() {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                // Each page is 200 by 300 points. The 100-point square at (50,100) covers 50–150
                // across and 100–200 up, so it contains the page centre (100,150) but not the
                // corners.
                PDPage page = new PDPage(new PDRectangle(200, 300));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(java.awt.Color.RED);
                    content.addRect(50, 100, 100, 100);
                    content.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Turned unchecked so the static field initializer can call this method.
            throw new UncheckedIOException(e);
        }
    }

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
        // The checksum is stored under the file's path in the PDF_MD5 preferences, and comes back
        // null when it was never written.
        return SharedPrefsUtil.getValue(RuntimeEnvironment.getApplication(), "PDF_MD5", saved.getPath(), null);
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads to 32 hex digits, so a digest with
        // leading zero bytes still matches the stored form.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /**
     * The server answers only now (until then the download waits for it); then waits for the
     * download thread's message to the screen and runs it, answering what it threw.
     */
    private Throwable answer(MockResponse response) throws Exception {
        server.enqueue(response.setBody(new okio.Buffer().write(PDF)));
        // Polls every 10 ms for about 5 seconds while the main looper is idle, which means until
        // the download thread has posted its result.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        try {
            idle();
            return null;
        } catch (Throwable t) {
            // What the looper threw is returned instead of rethrown, so callers assert it is null.
            return t;
        }
    }

    /**
     * The pager holds the two pages, the indicator reads 1/2, the first page shows its red square in
     * the middle, and selecting page 2 makes it 2/2.
     */
    private static void assertShowsPages(PdfActivity screen) {
        idle();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        TextView indicator = screen.findViewById(R.id.indicator);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1/2", indicator.getText().toString());
        Bitmap page = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        // The square covers the page centre, and pixel (1,1) lies outside it on the white
        // background.
        assertEquals(Color.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        assertEquals(Color.WHITE, page.getPixel(1, 1));
        // The indicator updates when the page changes, with no looper run in between.
        pager.setCurrentItem(1);
        assertEquals("2/2", indicator.getText().toString());
    }

    /** A new screen for the same url shows the pages, and the server saw just the one download. */
    private void assertOpensCachedFileWithoutDownload() {
        assertShowsPages(open(new Intent().putExtra("url", url)));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void downloadsOnceWithChecksumThenOpensCachedFileWithoutDownload() throws Exception {
        // First open: no file is cached, so the download waits for the response that answer()
        // queues.
        PdfActivity screen = open(new Intent().putExtra("url", url));
        assertNull(answer(new MockResponse()));
        assertShowsPages(screen);
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
        assertEquals(md5(PDF), storedChecksum());
        assertEquals("/files/c1.pdf?v=2", server.takeRequest().getPath());
        // The next screen must find the file on disk and its checksum in preferences.
        screen.finish();

        assertOpensCachedFileWithoutDownload();
        assertTrue(saved.exists());
    }

    @Test
    public void quotedEtagIsStoredBareSoTheCacheOpensAndMismatchesDownloadAgain() throws Exception {
        // A stale file whose content does not match the stored checksum, so opening the screen
        // downloads again.
        Files.write(saved.toPath(), "old".getBytes());
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "PDF_MD5", saved.getPath(), md5(PDF));
        PdfActivity screen = open(new Intent().putExtra("url", url));
        // The ETag arrives wrapped in quotes. It is stored without them, and it matches the new
        // file's MD5, so the download is kept.
        assertNull(answer(new MockResponse().setHeader("ETag", "\"" + md5(PDF) + "\"")));
        assertShowsPages(screen);
        assertEquals(1, server.getRequestCount());
        assertEquals(md5(PDF), storedChecksum());
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));

        // the next open takes the cached file without a download
        assertOpensCachedFileWithoutDownload();

        // an ETag that is not the file's checksum: the download is refused and dropped
        Files.delete(saved.toPath());
        // With the file deleted there is no cache, so a second request goes to the server.
        screen = open(new Intent().putExtra("url", url));
        assertNull(answer(new MockResponse().setHeader("ETag", "abc")));
        assertEquals(2, server.getRequestCount());
        // The ETag is stored even though the download is then refused.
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
        // Neither the target file nor its .part download file is left behind.
        assertFalse(saved.exists() || new File(saved.getPath() + ".part").exists());
        assertNull(storedChecksum());

        // No url extra: the screen fails without contacting the server.
        screen = open(new Intent());
        assertEquals("该课件无法打开!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cachedFileThatIsNoPdfToastsIsDeletedAndFinishes() throws Exception {
        byte[] notPdf = "not a course".getBytes();
        // The stored checksum matches these bytes, so the file passes the cache check and fails
        // only when opened as a PDF.
        Files.write(saved.toPath(), notPdf);
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "PDF_MD5", saved.getPath(), md5(notPdf));
        PdfActivity screen = open(new Intent().putExtra("url", url));
        assertEquals("该课件无法打开!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertFalse(saved.exists());
        assertEquals(0, server.getRequestCount());
    }
}
