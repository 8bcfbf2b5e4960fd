/*
 * Chooses whether a URL opens in an editor tab or in the system browser.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

public enum BrowserType {
    EMBEDDED,
    DEFAULT
}
