package com.telsaria.studio.ui;

/**
 *
 * Interface to mark page which can handle shortcut for new item creation.
 *
 */
public interface NewItemShortcutHandler {

    /**
     * Called on this page when the new-item shortcut is used.
     */
    void handleNewItemShortcut();

}
