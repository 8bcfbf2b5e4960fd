/*
 * Links one extension class from a plugin to the extension point it implements.
 * PluginLoader.parsePlugin creates a binding only after checking that the class is assignable to
 * the point's interface. It adds the binding to the plugin's own list at once, and to the point's
 * list only after the whole descriptor has parsed.
 */
package com.telsaria.studio.backend.plugin;

public class ExtensionBinding {
    private ExtensionPoint extensionPoint;
    private PluginDescriptor plugin;
    private Class extensionClass;

    public ExtensionBinding(ExtensionPoint extensionPoint, PluginDescriptor plugin, Class extensionClass) {
        this.extensionPoint = extensionPoint;
        this.plugin = plugin;
        this.extensionClass = extensionClass;
    }

    public ExtensionPoint getExtensionPoint() {
        return extensionPoint;
    }

    public PluginDescriptor getPlugin() {
        return plugin;
    }

    public Class getExtensionClass() {
        return extensionClass;
    }
}
