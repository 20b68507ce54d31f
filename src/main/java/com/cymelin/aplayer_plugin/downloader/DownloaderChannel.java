/*
 * Serves the "adownloader_plugin" method channel and the matching event channel, holding live
 * tasks in a map keyed by id. setPath must come before any create call, because each downloader
 * receives downloadPath when built and localPath strips it. Registration copies an encrypted asset
 * to the cache and initialises Aliyun's private service with it; Aliyun VOD tasks are refused
 * unless the copy succeeded. Tasks send their events through _sink, which is set while Dart
 * listens.
 */
package com.cymelin.aplayer_plugin.downloader;

import com.aliyun.player.source.SourceBase;
import com.aliyun.player.source.VidSourceBase;
import com.aliyun.private_service.PrivateService;
import com.cymelin.aplayer_plugin.Utils;
import com.taobao.LangUtils;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class DownloaderChannel implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private static PluginRegistry.Registrar registrar;
  private static boolean encOk = false;
  /**
   * A create call with an id already present replaces that entry in the map.
   */
  private HashMap<String, Downloader> running = new HashMap<>();

  private String downloadPath;

  public DownloaderChannel() {
  }

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar _r) {
    registrar=_r;
      final DownloaderChannel plugin = new DownloaderChannel();
    MethodChannel channel = new MethodChannel(registrar.messenger(), "adownloader_plugin");
    channel.setMethodCallHandler(plugin);
    EventChannel eventChannel = new EventChannel(registrar.messenger(), "adownloader_plugin/event");
    eventChannel.setStreamHandler(plugin);

    // initService is called with this path whether or not the copy succeeded; encOk records the
    // outcome.
    String encAppPath = registrar.context().getCacheDir() + "/conf/e.dat";
    try {
      FileUtils.copyInputStreamToFile(registrar.context().getAssets().open("encryptedApp_release.dat"), new File(encAppPath));
      encOk = true;
    } catch (IOException e) {
      LangUtils.reportError(DownloaderChannel.class, "Fail to create encryptedApp", e);
    }
    PrivateService.initService(registrar.context(), encAppPath);
  }

  /**
   * Read by Downloader.send on the main thread; null when no one listens.
   */
  EventChannel.EventSink _sink;
  @Override
  public void onListen(Object args, EventChannel.EventSink events) {
    this._sink=events;
  }

  @Override
  public void onCancel(Object args) {
    this._sink=null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("setPath")) {
      LangUtils.d("ADownloader[-]", "call:setPath:" + call.arguments);
      // The whole argument is taken as the path, not a named field.
      this.downloadPath = call.arguments.toString();
      result.success(true);
      return;
    }
    LangUtils.d("ADownloader[" + LangUtils.fallback((String)call.argument("id"), "-") + "]",
            "call:" + call.method + ":" + LangUtils.compactString(call.arguments, Arrays.asList("track", "title", "vid"), null));

    Downloader downloader;
    if (call.method.equals("createAliyunVOD")) {
      if (!encOk) {
        result.error("30010008", "DOWNLOAD_ERROR_ENCRYPT_FILE_NOT_MATCH", "解密失败，无法下载");
        return;
      }
      SourceBase source = Utils.parseSource(call);
      // Rejects url sources, and also null, which parseSource returns when the vid arguments are
      // incomplete.
      if (!(source instanceof VidSourceBase)) {
        result.error("805371906", "DOWNLOAD_ERROR_STS_SOURCE_NULL", "下载参数错误，无法下载");
        return;
      }
      String track = call.argument("track");
      // The id defaults to the source's vid, and the track to "SD".
      String id = LangUtils.fallback(call.argument("id"), Utils.getVid(source));
      downloader = new ADownloader(registrar.context(), this, id, source, LangUtils.fallback(track, "SD"), this.downloadPath);
      running.put(id, downloader);
      result.success(true);
    } else if (call.method.equals("createUrlTask")) {
      String id = call.argument("id");
      String title = call.argument("title");
      downloader = new UrlDownloader(registrar.context(), this, id, title, this.downloadPath);
      running.put(id, downloader);
      result.success(true);
    } else {
      // Falls back to vid, matching the default id given by createAliyunVOD.
      String sid = call.argument("id");
      if (sid == null) {
        sid = call.argument("vid");
      }
      downloader = running.get(sid);
      if (downloader == null) {
        result.error("INVALID", "bad id/vid for " + call.method, "id");
        return;
      }

      switch (call.method) {
        case "pause":
          downloader.stop();
          result.success(true);
          break;
        case "resume":
          downloader.resume(call);
          result.success(true);
          break;
        // remove deletes the file first; the notification is dismissed while the binder still
        // exists, then the service is unbound and the task is forgotten.
        case "remove":
          downloader.remove();
          downloader.dismissNotification();
          downloader.disconnectService();
          running.remove(sid);
          result.success(true);
          break;
        case "localPath":
          String path = downloader.localPath();
          // Returns the path relative to downloadPath. For example, with downloadPath "/d" and
          // "/d/sts/v1/a.mp4", the result is "sts/v1/a.mp4".
          path = path.replace(this.downloadPath, "");
          result.success(path.startsWith("/") ? path.substring(1) : path);
          break;
        default: result.notImplemented();
      }
    }
  }
}
