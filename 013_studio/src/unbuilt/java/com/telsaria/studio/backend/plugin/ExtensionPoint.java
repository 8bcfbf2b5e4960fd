/*
 * A named slot defined by an interface class and a Scope, collecting the ExtensionBindings that
 * plugins supply for it. getExtensions returns the live list, not a copy. PluginLoader appends to
 * that list directly and later reads it to resolve the extension classes or register them in a
 * container.
 */
package com.telsaria.studio.backend.plugin;

import java.util.ArrayList;
import java.util.List;

public class ExtensionPoint {

    private String name;
    private Class interfaceClass;
    private Scope scope;

    private List<ExtensionBinding> extensions = new ArrayList<>();

    public ExtensionPoint(String name, Class interfaceClass, Scope scope) {
        this.name = name;
        this.interfaceClass = interfaceClass;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public Class getInterfaceClass() {
        return interfaceClass;
    }

    public Scope getScope() {
        return scope;
    }

    public List<ExtensionBinding> getExtensions() {
        return extensions;
    }
}
