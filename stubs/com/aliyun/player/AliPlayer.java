/*
 * Stand-in for the Aliyun player SDK (a renderer that can't be had here): a small state machine that
 * keeps what it is given, with getters so that a test can read it back, and calls the listeners set
 * on it synchronously on the calling thread. It never opens or decodes media: getDuration answers 0
 * and getMediaInfo null until a test gives them (setDuration, setMediaInfo), and the fire* helpers
 * let a test call back the way the real SDK does while it plays.
 *
 * States, with the numbers PlayerListener names: 0 idle, 1 initalized (a source is set),
 * 2 prepared, 3 started, 4 paused, 5 stopped, 6 completion, 7 error; onStateChanged fires on each
 * change.
 * - setDataSource: 1. prepare with a source: 2, then onTrackReady (only when media info was given)
 *   and onPrepared; prepare without a source does nothing.
 * - start from 2, 4 or 6: 3. pause from 3: 4. stop from 2, 3, 4 or 6: 5 and position 0. Other
 *   moves are ignored.
 * - seekTo keeps the position and fires onSeekComplete. selectTrack keeps the index and fires
 *   onChangedSuccess with that track of the media info, or onChangedFail when there is none.
 * - fireCompletion with loop on starts over at 0 (no callback), else 6 and onCompletion.
 * - After release every call is ignored. Meant for one thread, like the channel that drives it.
 */
package com.aliyun.player;

import android.view.SurfaceHolder;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.SourceBase;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;

public class AliPlayer implements IPlayer {
    private static final int IDLE = 0, INITIALIZED = 1, PREPARED = 2, STARTED = 3, PAUSED = 4,
            STOPPED = 5, COMPLETION = 6, ERROR = 7;

    private int state = IDLE;
    private boolean released;
    private ScaleMode scaleMode = ScaleMode.SCALE_ASPECT_FIT;
    private CacheConfig cacheConfig;
    private PlayerConfig config = new PlayerConfig();
    private SurfaceHolder display;
    private SourceBase source;
    private boolean mute, loop, loading;
    private float speed = 1f;
    private long position, duration;
    private int selectedTrack = -1;
    private MediaInfo mediaInfo;

    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnLoadingStatusListener loadingListener;
    private OnPreparedListener preparedListener;
    private OnTrackChangedListener trackChangedListener;
    private OnStateChangedListener stateChangedListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnTrackReadyListener trackReadyListener;

    AliPlayer() {
    }

    private void moveTo(int newState) {
        if (state == newState) return;
        state = newState;
        if (stateChangedListener != null) stateChangedListener.onStateChanged(newState);
    }

    // playback

    public void setScaleMode(ScaleMode mode) {
        if (!released) scaleMode = mode;
    }

    public void setCacheConfig(CacheConfig config) {
        if (!released) cacheConfig = config;
    }

    public void prepare() {
        if (released || source == null) return;
        position = 0;
        moveTo(PREPARED);
        if (mediaInfo != null && trackReadyListener != null) trackReadyListener.onTrackReady(mediaInfo);
        if (preparedListener != null) preparedListener.onPrepared();
    }

    public void start() {
        if (released) return;
        if (state == COMPLETION) position = 0;
        if (state == PREPARED || state == PAUSED || state == COMPLETION) moveTo(STARTED);
    }

    public void pause() {
        if (!released && state == STARTED) moveTo(PAUSED);
    }

    public void stop() {
        if (released) return;
        if (state == PREPARED || state == STARTED || state == PAUSED || state == COMPLETION) {
            position = 0;
            moveTo(STOPPED);
        }
    }

    public void release() {
        released = true;
    }

    public void seekTo(long ms, SeekMode mode) {
        if (released) return;
        position = ms;
        if (seekCompleteListener != null) seekCompleteListener.onSeekComplete();
    }

    public void setMute(boolean mute) {
        if (!released) this.mute = mute;
    }

    public void setLoop(boolean loop) {
        if (!released) this.loop = loop;
    }

    public void setSpeed(float speed) {
        if (!released) this.speed = speed;
    }

    // queries and config

    public long getDuration() {
        return duration;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void selectTrack(int index) {
        if (released) return;
        selectedTrack = index;
        TrackInfo track = null;
        if (mediaInfo != null) {
            for (TrackInfo t : mediaInfo.getTrackInfos()) {
                if (t.getIndex() == index) track = t;
            }
        }
        if (trackChangedListener == null) return;
        if (track != null) {
            trackChangedListener.onChangedSuccess(track);
        } else {
            ErrorInfo error = new ErrorInfo();
            error.setMsg("no track with index " + index);
            trackChangedListener.onChangedFail(null, error);
        }
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public void setConfig(PlayerConfig config) {
        if (!released) this.config = config;
    }

    // display and sources

    public void setDisplay(SurfaceHolder holder) {
        if (!released) display = holder;
    }

    public void setDataSource(VidAuth source) {
        setSource(source);
    }

    public void setDataSource(VidSts source) {
        setSource(source);
    }

    public void setDataSource(UrlSource source) {
        setSource(source);
    }

    private void setSource(SourceBase source) {
        if (released) return;
        this.source = source;
        position = 0;
        moveTo(INITIALIZED);
    }

    // listeners

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener l) {
        loadingListener = l;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnTrackChangedListener(OnTrackChangedListener l) {
        trackChangedListener = l;
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        stateChangedListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    public void setOnTrackReadyListener(OnTrackReadyListener l) {
        trackReadyListener = l;
    }

    // read back by tests

    public int getState() {
        return state;
    }

    public boolean isReleased() {
        return released;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    public SurfaceHolder getDisplay() {
        return display;
    }

    public SourceBase getDataSource() {
        return source;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isLoop() {
        return loop;
    }

    public float getSpeed() {
        return speed;
    }

    public long getPosition() {
        return position;
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }

    // driven by tests, the way the real SDK learns of the media and calls back

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void setDuration(long ms) {
        duration = ms;
    }

    public void fireCompletion() {
        if (released) return;
        position = 0;
        if (loop) return;
        moveTo(COMPLETION);
        if (completionListener != null) completionListener.onCompletion();
    }

    public void fireError(ErrorCode code, String msg) {
        if (released) return;
        moveTo(ERROR);
        ErrorInfo error = new ErrorInfo();
        error.setCode(code);
        error.setMsg(msg);
        if (errorListener != null) errorListener.onError(error);
    }

    /** CurrentPosition also moves the kept position to value. */
    public void fireInfo(InfoCode code, long value) {
        if (released) return;
        if (code == InfoCode.CurrentPosition) position = value;
        InfoBean info = new InfoBean();
        info.setCode(code);
        info.setExtraValue(value);
        if (infoListener != null) infoListener.onInfo(info);
    }

    /** Loading begins on the first call, reports its progress, and ends once percent reaches 100. */
    public void fireLoading(int percent, float netSpeed) {
        if (released) return;
        if (!loading) {
            loading = true;
            if (loadingListener != null) loadingListener.onLoadingBegin();
        }
        if (loadingListener != null) loadingListener.onLoadingProgress(percent, netSpeed);
        if (percent >= 100) {
            loading = false;
            if (loadingListener != null) loadingListener.onLoadingEnd();
        }
    }
}
