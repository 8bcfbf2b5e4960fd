/*
 * Callback contract invoked to handle the new-item shortcut.
 */
package com.telsaria.studio.ui;

public interface NewItemShortcutHandler {
    void handleNewItemShortcut();
}
