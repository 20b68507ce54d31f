/*
 * Stand-in for the Aliyun VOD downloader (a cloud service that can't be had here): a small state
 * machine that keeps what it is given (save dir, source, selected item), with getters so that a test
 * can read it back, and calls the listeners set on it synchronously on the calling thread. It
 * fetches and writes nothing and never makes up media info.
 * - prepare: refused with onError DOWNLOAD_ERROR_ENCRYPT_FILE_NOT_MATCH unless PrivateService was
 *   given an encrypted file that exists (a licence-like check that stays in force); with
 *   DOWNLOAD_ERROR_STS_SOURCE_NULL / DOWNLOAD_ERROR_AUTH_SOURCE_NULL when the source or its vid is
 *   missing. Otherwise it waits for the media info, which only a test gives (setMediaInfo):
 *   onPrepared fires at once when it is known, else as soon as setMediaInfo is called.
 * - selectItem keeps the index. start once prepared: onError DOWNLOAD_ERROR_NOT_SET_SAVE_DIR without
 *   a save dir, DOWNLOAD_ERROR_NO_DOWNLOAD_ITEM without a selected item, else DOWNLOADING; start
 *   before onPrepared is ignored. stop: STOPPED.
 * - fireProgress, fireCompletion and fireError call back the way the real service does while it
 *   downloads.
 * - getFilePath: <save dir>/<vid>_<item> once an item is selected, else "". deleteFile deletes a
 *   file there if one exists.
 * - After release every call is ignored. Meant for one thread at a time.
 */
package com.aliyun.downloader;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSourceBase;
import com.aliyun.player.source.VidSts;
import com.aliyun.private_service.PrivateService;

import java.io.File;

public class AliMediaDownloader {

    public interface OnPreparedListener {
        void onPrepared(MediaInfo mediaInfo);
    }

    public interface OnProgressListener {
        void onDownloadingProgress(int percent);

        void onProcessingProgress(int percent);
    }

    public interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public enum State { IDLE, PREPARING, PREPARED, DOWNLOADING, STOPPED, COMPLETED, ERROR }

    private State state = State.IDLE;
    private boolean prepared, released;
    private String saveDir;
    private VidSourceBase source;
    private MediaInfo mediaInfo;
    private int selectedItem = -1;

    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnPreparedListener preparedListener;
    private OnProgressListener progressListener;

    AliMediaDownloader() {
    }

    public void setSaveDir(String dir) {
        if (!released) saveDir = dir;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnProgressListener(OnProgressListener l) {
        progressListener = l;
    }

    public void updateSource(VidSts source) {
        if (!released) this.source = source;
    }

    public void updateSource(VidAuth source) {
        if (!released) this.source = source;
    }

    public void prepare(VidSts source) {
        prepare(source, source == null ? null : source.getVid(), ErrorCode.DOWNLOAD_ERROR_STS_SOURCE_NULL);
    }

    public void prepare(VidAuth source) {
        prepare(source, source == null ? null : source.getVid(), ErrorCode.DOWNLOAD_ERROR_AUTH_SOURCE_NULL);
    }

    private void prepare(VidSourceBase source, String vid, ErrorCode noSource) {
        if (released) return;
        this.source = source;
        prepared = false;
        selectedItem = -1;
        String encPath = PrivateService.getEncryptedFilePath();
        if (encPath == null || !new File(encPath).isFile()) {
            error(ErrorCode.DOWNLOAD_ERROR_ENCRYPT_FILE_NOT_MATCH, "no encrypted file");
        } else if (vid == null || vid.isEmpty()) {
            error(noSource, "no vid source");
        } else {
            state = State.PREPARING;
            if (mediaInfo != null) prepared();
        }
    }

    private void prepared() {
        prepared = true;
        state = State.PREPARED;
        if (preparedListener != null) preparedListener.onPrepared(mediaInfo);
    }

    public void selectItem(int index) {
        if (!released) selectedItem = index;
    }

    public void start() {
        if (released || !prepared) return;
        if (saveDir == null) {
            error(ErrorCode.DOWNLOAD_ERROR_NOT_SET_SAVE_DIR, "no save dir");
        } else if (selectedItem < 0) {
            error(ErrorCode.DOWNLOAD_ERROR_NO_DOWNLOAD_ITEM, "no item selected");
        } else {
            state = State.DOWNLOADING;
        }
    }

    public void stop() {
        if (!released && state == State.DOWNLOADING) state = State.STOPPED;
    }

    public void release() {
        released = true;
    }

    public String getFilePath() {
        if (saveDir == null || selectedItem < 0) return "";
        return saveDir + "/" + vid() + "_" + selectedItem;
    }

    public void deleteFile() {
        if (released) return;
        String path = getFilePath();
        if (!path.isEmpty()) new File(path).delete();
    }

    private String vid() {
        if (source instanceof VidSts) return ((VidSts) source).getVid();
        if (source instanceof VidAuth) return ((VidAuth) source).getVid();
        return null;
    }

    private void error(ErrorCode code, String msg) {
        state = State.ERROR;
        ErrorInfo error = new ErrorInfo();
        error.setCode(code);
        error.setMsg(msg);
        if (errorListener != null) errorListener.onError(error);
    }

    // read back by tests

    public State getState() {
        return state;
    }

    public boolean isReleased() {
        return released;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public VidSourceBase getSource() {
        return source;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    // driven by tests, the way the real service answers and calls back

    /** The media info the service would find for the source; a waiting prepare completes now. */
    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
        if (!released && mediaInfo != null && state == State.PREPARING) prepared();
    }

    public void fireProgress(int percent) {
        if (!released && progressListener != null) progressListener.onDownloadingProgress(percent);
    }

    public void fireCompletion() {
        if (released) return;
        state = State.COMPLETED;
        if (completionListener != null) completionListener.onCompletion();
    }

    public void fireError(ErrorCode code, String msg) {
        if (!released) error(code, msg);
    }
}
