/*
 * A named slot defined by an interface and a scope. Plugins fill it by appending extensions to its
 * list once their descriptor has fully loaded.
 */
package com.telsaria.studio.backend.plugin;

import java.util.ArrayList;
import java.util.List;

public class ExtensionPoint {
    private String name;
    private Class intf;
    private ExtensionPointScope scope;
    /**
     * getExtensions returns this list itself, so loaders add to it in place.
     */
    private List<Extension> extensions = new ArrayList<>();

    public ExtensionPoint(String name, Class intf, ExtensionPointScope scope) {
        this.name = name;
        this.intf = intf;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public Class getIntf() {
        return intf;
    }

    public ExtensionPointScope getScope() {
        return scope;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }
}
