/*
 * Describes one class to be registered in a container under a key, for one scope.
 */
package com.telsaria.studio.backend.plugin;

public class PluginComponent {

    /**
     * The registration key; when the descriptor gives no key attribute, it names the same class as
     * implClass.
     */
    private Class key;
    private Class implClass;
    private ExtensionPointScope scope;

    public PluginComponent(Class key, Class implClass, ExtensionPointScope scope) {
        this.key = key;
        this.implClass = implClass;
        this.scope = scope;
    }

    public Class getKey() {
        return key;
    }

    public Class getImplClass() {
        return implClass;
    }

    public ExtensionPointScope getScope() {
        return scope;
    }
}
