/*
 * Ties one implementing class to the extension point it fills and to the plugin that declared it.
 * All three values are set once in the constructor and are only read afterwards.
 */
package com.telsaria.studio.backend.plugin;

public class Extension {
    private ExtensionPoint extensionPoint;
    private Plugin plugin;
    /**
     * PluginsRepository checks that this class is assignable to the point's interface before it
     * creates the extension.
     */
    private Class implClass;

    public Extension(ExtensionPoint extensionPoint, Plugin plugin, Class implClass) {
        this.extensionPoint = extensionPoint;
        this.plugin = plugin;
        this.implClass = implClass;
    }

    public ExtensionPoint getExtensionPoint() {
        return extensionPoint;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Class getImplClass() {
        return implClass;
    }
}
