/*
 * Downloads a vid-based Aliyun video through AliMediaDownloader into vodPath/sts/<vid>.
 * Construction only sets up the downloader; resume must be called to prepare it. When onPrepared
 * fires, it refreshes the source, selects the track and starts only if a start is still wanted.
 * The prepared and expectStart flags tie resume, stop, remove, onPrepared and the delayed error
 * retry together. Progress, errors and completion go to the base class, which forwards them to
 * Dart and the notification.
 */
package com.cymelin.aplayer_plugin.downloader;

import android.content.Context;
import android.os.Handler;

import com.aliyun.downloader.AliDownloaderFactory;
import com.aliyun.downloader.AliMediaDownloader;
import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.SourceBase;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;
import com.cymelin.aplayer_plugin.Utils;
import com.taobao.LangUtils;

import io.flutter.plugin.common.MethodCall;

public class ADownloader extends Downloader implements AliMediaDownloader.OnPreparedListener, AliMediaDownloader.OnProgressListener,
        AliMediaDownloader.OnErrorListener, AliMediaDownloader.OnCompletionListener {
    private SourceBase source;
    private AliMediaDownloader downloader;
    /**
     * prepared is set by onPrepared and cleared by stop and remove. expectStart is set by resume
     * and cleared by stop and remove, so callbacks that arrive later know whether to start.
     */
    private boolean prepared = false, expectStart = false;
    /**
     * Definition name matched against the media's tracks in onPrepared.
     */
    private String expectTrack;

    ADownloader(Context ctx, DownloaderChannel channel, String vid, SourceBase source, String track, String vodPath) {
        super(ctx, channel, vid, source.getTitle());
        this.source = source;
        this.expectTrack = track;

        downloader = AliDownloaderFactory.create(ctx);
        downloader.setSaveDir(vodPath + "/sts/" + vid);
        downloader.setOnCompletionListener(this);
        downloader.setOnErrorListener(this);
        downloader.setOnPreparedListener(this);
        downloader.setOnProgressListener(this);
    }

    /**
     * Refreshes credentials on the downloader; sources that are neither VidSts nor VidAuth,
     * including null, are ignored.
     */
    private void update(SourceBase source) {
        if (source instanceof VidSts) {
            downloader.updateSource((VidSts)source);
        } else if (source instanceof VidAuth) {
            downloader.updateSource((VidAuth)source);
        }
    }

    private void prepare(SourceBase source) {
        if (source instanceof VidSts) {
            downloader.prepare((VidSts)source);
        } else if (source instanceof VidAuth) {
            downloader.prepare((VidAuth)source);
        }
    }

    /**
     * Clears the flags so a late onPrepared will not restart a deleted download; the task is done
     * with its downloader.
     */
    @Override
    public void remove() {
        expectStart = false;
        prepared = false;
        downloader.deleteFile();
        downloader.release();
    }

    @Override
    public void stop() {
        expectStart = false;
        prepared = false;

        downloader.stop();
        // Kept for resume, which prepares it again; remove releases it.
        onPause();
    }

    @Override
    public String localPath() {
        return downloader.getFilePath();
    }

    /**
     * Re-parses the source from this call, so each resume can carry fresh credentials. It is
     * synchronized with the block in onPrepared, so the prepared check can't interleave with it.
     * Before preparation it prepares and shows an indeterminate state; afterwards it updates the
     * source and starts directly.
     */
    @Override
    public synchronized void resume(MethodCall call) {
        expectStart = true;
        source = Utils.parseSource(call);
        if (!prepared) {
            prepare(source);
            // max of -1 makes the base class mark the notification as ongoing; force bypasses the
            // 500 ms throttle.
            onProgress(0, -1, "下载中", true);
        } else {
            update(source);
            downloader.start();
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        String code = String.valueOf(errorInfo.getCode()), msg = errorInfo.getMsg();
        LangUtils.reportError(ADownloader.class, "onError:" + code + "/" + msg);
        ErrorCode errCode = errorInfo.getCode();

        // These codes are treated as final and reported to Dart without a retry.
        if (errCode.equals(ErrorCode.DOWNLOAD_ERROR_NO_DOWNLOAD_ITEM) ||
                errCode.equals(ErrorCode.DOWNLOAD_ERROR_STS_SOURCE_NULL) ||
                errCode.equals(ErrorCode.DOWNLOAD_ERROR_AUTH_SOURCE_NULL) ||
                errCode.equals(ErrorCode.DOWNLOAD_ERROR_AUTH_SOURCE_WRONG) ||
                errCode.equals(ErrorCode.DOWNLOAD_ERROR_INVALID_ITEM) ||
                errCode.equals(ErrorCode.DOWNLOAD_ERROR_NOT_SUPPORT_FORMAT) ||
                errCode.equals(ErrorCode.DOWNLOAD_ERROR_ENCRYPT_FILE_NOT_MATCH) ||
                errCode.equals(ErrorCode.DOWNLOAD_ERROR_NOT_SET_SAVE_DIR) ||
                errCode.equals(ErrorCode.DOWNLOAD_ERROR_NO_SPACE)) {
            // The code is sent as its numeric value and shown inside the user message.
            onError(String.valueOf(errorInfo.getCode().getValue()), "出错了(错误码:" + errorInfo.getCode().getValue() + ")", errorInfo.getMsg());
            return;
        }

        // Other errors are treated as transient: restart after a delay
        downloader.stop();
        // The Handler binds to the Looper of the thread running this callback; the retry fires
        // after 5000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // not after a stop or remove in the meantime
                if (expectStart) {
                    downloader.start();
                }
            }
        }, 5000);
    }

    @Override
    public void onPrepared(MediaInfo mediaInfo) {
        synchronized (this) {
            prepared = true;
            // Applies the source from the latest resume, which may have changed after prepare was
            // issued.
            update(source);
            // Falls back to the highest-bitrate video track; if even that gives -1, no item is
            // selected explicitly.
            int track = Utils.selectTrack(expectTrack, mediaInfo, Utils.IfNoTrackMatched.MaxVideo);
            if (track >= 0) {
                downloader.selectItem(track);
            }
            if (expectStart) {
                downloader.start();
            }
        }
    }

    @Override
    public void onProcessingProgress(int percent) {

    }

    @Override
    public void onDownloadingProgress(int percent) {
        // Drops progress that arrives before preparation or after stop or remove has cleared the
        // flag.
        if (!prepared) {
            return;
        }

        // Capping at 99 keeps cur below max, so the base class keeps the notification ongoing and
        // the service bound until onCompletion reports 100 of 100.
        if (percent == 100) percent = 99;
        onProgress(percent, 100, "完成" + percent + "%", false);
    }

    @Override
    public void onCompletion() {
        // Forced so it is never throttled; 100 of 100 makes the base class end the notification
        // and unbind.
        onProgress(100, 100, "下载完成", true);
    }
}
