/*
 * Scope values, parsed from descriptor text with valueOf, so the text must match a constant
 * exactly.
 */
package com.telsaria.studio.backend.plugin;

public enum ExtensionPointScope {
    APPLICATION,
    PROJECT,
    PAGE
}
