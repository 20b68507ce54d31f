package io.flutter.plugins;

import com.cymelin.alipay_plugin.AlipayPlugin;
import com.cymelin.aplayer_plugin.AplayerPlugin;
import com.cymelin.cymelin_plugin.CymelinPlugin;
import com.taobao.flutter.mtopplugin.MtopPlugin;
import com.taobao.flutter.utplugin.UtPlugin;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the app's plugins with the engine, each with its own registrar keyed by the plugin's
 * class name. BoostFlutterActivity calls it once per engine.
 */
public final class GeneratedPluginRegistrant {

    private GeneratedPluginRegistrant() {
    }

    /**
     * Keys are the plugins' class names, one registrar each. Plugins register in the listed order.
     */
    public static void registerWith(PluginRegistry registry) {
        CymelinPlugin.registerWith(registry.registrarFor("com.cymelin.cymelin_plugin.CymelinPlugin"));
        AlipayPlugin.registerWith(registry.registrarFor("com.cymelin.alipay_plugin.AlipayPlugin"));
        AplayerPlugin.registerWith(registry.registrarFor("com.cymelin.aplayer_plugin.AplayerPlugin"));
        MtopPlugin.registerWith(registry.registrarFor("com.taobao.flutter.mtopplugin.MtopPlugin"));
        UtPlugin.registerWith(registry.registrarFor("com.taobao.flutter.utplugin.UtPlugin"));
    }
}
