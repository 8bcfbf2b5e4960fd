/*
 * Holds one component registration: a lookup key class, the implementation class and the Scope it
 * belongs to, set once in the constructor with no setters. PluginLoader builds these from a
 * plugin's components section and registers the ones of matching scope into a container.
 */
package com.telsaria.studio.backend.plugin;

public class ComponentBinding {
    private Class key;
    private Class implementation;
    private Scope scope;

    public ComponentBinding(Class key, Class implementation, Scope scope) {
        this.key = key;
        this.implementation = implementation;
        this.scope = scope;
    }

    public Class getKey() {
        return key;
    }

    public Class getImplementation() {
        return implementation;
    }

    public Scope getScope() {
        return scope;
    }
}
