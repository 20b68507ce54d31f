package com.cymelin.aplayer_plugin.downloader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.AssetManager;

import com.aliyun.downloader.AliDownloaderFactory;
import com.aliyun.downloader.AliMediaDownloader;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.cymelin.testing.AppTest;

import io.flutter.embedding.engine.dart.EventStream;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Aliyun VOD tasks: the encryption file check, then a task driven by the downloader's callbacks. */
public class VodDownloadTest extends AppTest {
    private static final String CH = "adownloader_plugin";
    private final Application app = RuntimeEnvironment.getApplication();

    /** DownloaderChannel keeps its once-per-process check; a new process would start without the file. */
    @After
    public void forgetEncryptionFile() throws Exception {
        // encOk is static. Without this reset, a test that found the file would let the next test
        // skip the check.
        Field encOk = DownloaderChannel.class.getDeclaredField("encOk");
        encOk.setAccessible(true);
        encOk.set(null, false);
    }

    @Test
    public void withoutEncryptionFileVodIsRefused() {
        startMain();
        // The code for a missing encryption file.
        assertEquals("30010008", call(CH, "createAliyunVOD",
                Map.of("vid", "v1", "region", "r", "playAuth", "a")).errorCode());
    }

    @Test
    public void vodTaskRunsBehindATestEncryptionFile() throws Exception {
        // The test's own encryption file, in an asset package added to the app's assets before the
        // engine starts; the app ships none.
        File pkg = new File(app.getCacheDir(), "test-assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            // Entries under assets/ in the added package are what the app's AssetManager opens.
            zip.putNextEntry(new ZipEntry("assets/encryptedApp_release.dat"));
            zip.write("test key".getBytes());
        }
        // addAssetPath is hidden, hence the reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), pkg.getPath());
        startMain();
        EventStream events = dart().listen(CH + "/event", null);
        String root = new File(app.getFilesDir(), "media").getPath();
        call(CH, "setPath", root);

        // A map without vid, region and playAuth is refused.
        assertEquals("805371906", call(CH, "createAliyunVOD", Map.of("url", "http://127.0.0.1/a.mp4")).errorCode());
        assertEquals(true, call(CH, "createAliyunVOD",
                Map.of("vid", "v9", "region", "r", "playAuth", "a1", "track", "4K")).value());
        // The downloader this task made.
        AliMediaDownloader downloader = AliDownloaderFactory.lastCreated();
        assertEquals(root + "/sts/v9", downloader.getSaveDir());
        // addressed by its vid; resume takes fresh credentials
        call(CH, "resume", Map.of("vid", "v9", "region", "r", "playAuth", "a2"));
        assertEquals("a2", ((VidAuth) downloader.getSource()).getPlayAuth());
        // the service finds the media: no 4K track, so the highest video bitrate
        downloader.setMediaInfo(new MediaInfo(Arrays.asList(new TrackInfo(0, "LD", 300),
                new TrackInfo(1, "SD", 600), new TrackInfo(2, "HD", 1200))));
        // Index 2 is HD at 1200, the highest bitrate of the three.
        assertEquals(2, downloader.getSelectedItem());
        assertEquals(AliMediaDownloader.State.DOWNLOADING, downloader.getState());
        // progress reports are at least 500 ms apart
        Thread.sleep(550);
        // Progress 100 shows as 99/100; only completion reports 100/100. An error after completion
        // still comes through, as 805371917.
        downloader.fireProgress(100);
        downloader.fireCompletion();
        downloader.fireError(ErrorCode.DOWNLOAD_ERROR_NO_SPACE, "full");
        idle();
        List<String> seen = new ArrayList<>();
        for (Object e : events.events()) {
            Map<?, ?> m = (Map<?, ?>) e;
            seen.add(m.get("id") + " " + m.get("type") + " " + m.get("current") + "/" + m.get("max") + " " + m.get("code"));
        }
        assertEquals(Arrays.asList("v9 onDownloadingProgress 0/-1 null", "v9 onDownloadingProgress 99/100 null",
                "v9 onDownloadingProgress 100/100 null", "v9 onError null/null 805371917"), seen);
        // The file is named from the vid and the chosen track index: v9_2.
        assertEquals("sts/v9/v9_2", call(CH, "localPath", Map.of("vid", "v9")).value());
        // paused, then resumed: the same downloader prepares and downloads again
        call(CH, "pause", Map.of("vid", "v9"));
        call(CH, "resume", Map.of("vid", "v9", "region", "r", "playAuth", "a3"));
        assertEquals(AliMediaDownloader.State.DOWNLOADING, downloader.getState());
    }
}
