/*
 * Lifetime levels that decide which container a binding is registered into.
 */
package com.telsaria.studio.backend.plugin;

public enum Scope {
    APPLICATION,
    PROJECT,
    PAGE

}
