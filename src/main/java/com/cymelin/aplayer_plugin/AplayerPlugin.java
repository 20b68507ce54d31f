/*
 * Registers the plugin's three Flutter channels with one registrar, in order: the player channel,
 * the downloader channel and the media button channel, each through its own static registerWith.
 */
package com.cymelin.aplayer_plugin;

import com.cymelin.aplayer_plugin.downloader.DownloaderChannel;
import com.cymelin.aplayer_plugin.player.MediaBntChannel;
import com.cymelin.aplayer_plugin.player.PlayerChannel;

import io.flutter.plugin.common.PluginRegistry;

public class AplayerPlugin {
  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    PlayerChannel.registerWith(registrar);
    DownloaderChannel.registerWith(registrar);
    MediaBntChannel.registerWith(registrar);
  }
}
