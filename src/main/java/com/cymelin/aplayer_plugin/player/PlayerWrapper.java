/*
 * Owns one native player and the Flutter platform view that displays it, and keeps a static
 * registry from a generated pid to each wrapper so later channel calls can find a player by id.
 * create builds the player with default settings and registers it. get returns null for an unknown
 * or released pid, and release removes the entry and frees the native player. The SurfaceView is
 * made lazily in getView, and its holder callbacks attach and detach the player's display. dispose
 * only drops the view, so the player lives on until release(pid).
 */
package com.cymelin.aplayer_plugin.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.nativeclass.CacheConfig;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.SourceBase;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.source.VidAuth;
import com.aliyun.player.source.VidSts;
import com.cymelin.aplayer_plugin.Utils;
import com.taobao.LangUtils;

import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

class PlayerWrapper implements PlatformView {
    private AliPlayer player;
    private String pid;
    private SurfaceView view = null;
    private Context context;

    /**
     * Entries stay here until release(pid), so a wrapper whose view was disposed can still be
     * found by get.
     */
    private static Map<String, PlayerWrapper> players = new HashMap<>();

    private PlayerWrapper() {

    }

    String getPid() {
        return pid;
    }

    AliPlayer getPlayer() {
        return player;
    }

    /**
     * A negative index means no match; any index from 0 up is selected. Any exception is
     * reported and the method returns false.
     */
    boolean selectTrack(String track) {
        try {
            // MinVideo is passed to Utils.selectTrack as the policy for when no track matches the
            // requested name.
            int idx = Utils.selectTrack(track, player.getMediaInfo(), Utils.IfNoTrackMatched.MinVideo);
            if (idx >= 0) {
                player.selectTrack(idx);
                return true;
            }
        } catch (Exception e) {
            LangUtils.reportError(PlayerWrapper.class.getSimpleName(), "select track failed", e);
        }
        return false;
    }

    /**
     * Must follow create, which sets player. The same listener handles nine event kinds, but audio
     * focus is not registered here.
     */
    void setListener(PlayerListener listener) {
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnInfoListener(listener);
        player.setOnLoadingStatusListener(listener);
        player.setOnPreparedListener(listener);
        player.setOnTrackChangedListener(listener);
        player.setOnStateChangedListener(listener);
        player.setOnSeekCompleteListener(listener);
        player.setOnTrackReadyListener(listener);
    }

    /**
     * Only VidAuth, VidSts and UrlSource are accepted; each cast picks the matching setDataSource
     * overload. It returns false for a null player, a null source or any other source type. A true
     * result only means the source was set, not that the player is prepared.
     */
    public boolean setSource(SourceBase source) {

        if (player != null && source != null) {
            if (source instanceof VidAuth) {
                player.setDataSource((VidAuth) source);
                return true;
            } else if (source instanceof VidSts) {
                player.setDataSource((VidSts) source);
                return true;
            } else if (source instanceof UrlSource) {
                player.setDataSource((UrlSource) source);
                return true;
            }
        }
        return false;
    }

    static PlayerWrapper create(Context context) {
        PlayerWrapper player = new PlayerWrapper();
        player.player = AliPlayerFactory.createAliPlayer(context);
        player.context = context;

        // default config
        PlayerConfig playerConfig = player.player.getConfig();
        playerConfig.mClearFrameWhenStop = true;
        playerConfig.mNetworkRetryCount = 5;
        player.player.setConfig(playerConfig);

        CacheConfig cacheConfig = new CacheConfig();
        // Cached media goes under the app's own cache directory; other cache fields keep the
        // defaults of a new CacheConfig.
        cacheConfig.mDir = context.getCacheDir().getAbsolutePath();
        player.player.setCacheConfig(cacheConfig);

        // The generated id is stored as a string, and that same string is the registry key get and
        // release look up.
        player.pid = String.valueOf(LangUtils.generateId());
        players.put(player.pid, player);
        return player;
    }

    static PlayerWrapper get(String pid) {
        return players.get(pid);
    }

    /**
     * An unknown or already released pid does nothing.
     */
    static void release(String pid) {
        PlayerWrapper wrapper = players.remove(pid);
        if (wrapper != null) {
            wrapper.player.release();
        }
    }

    @Override
    public View getView() {

        // One SurfaceView is reused until dispose clears it; the next getView then builds a new
        // one with new callbacks.
        if (view == null) {
            view = new SurfaceView(context);

            LangUtils.d(PlayerWrapper.class, "playerwrapper create surface", null);

            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    LangUtils.d(PlayerWrapper.class, "playerwrapper surfaceCreated", null);
                    // The player renders only while a surface exists; clearing the display on
                    // destroy stops it from drawing to a surface that is gone.
                    player.setDisplay(view.getHolder());
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    LangUtils.d(PlayerWrapper.class, "playerwrapper surfaceChanged", null);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    LangUtils.d(PlayerWrapper.class, "playerwrapper surfaceDestroyed", null);
                    player.setDisplay(null);
                }
            });
        }

        // When the call comes through SingleViewPresentation, the view is taken off its current
        // parent first, because an Android View can have only one parent and adding it to another
        // would throw.
        if (needHack()) {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) {
                vg.removeView(view);
            }
        }

        return view;
    }

    private boolean needHack() {
        // Walks the current thread's stack trace on every getView call.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : elements) {
            if (e.toString().contains("SingleViewPresentation")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispose() {
        LangUtils.d(PlayerWrapper.class, "playerwrapper dispose surface", null);
        // Does not release the player or remove it from the registry; only the view reference is
        // dropped.
        view = null;
    }
}
