/*
 * Rebuilds the screen tree, then recomputes the main and login window button captions, after the
 * screen list changes.
 */
package com.telsaria.studio.ui.screennavigator;

class RefreshScreensRunnable implements Runnable {
    final ScreensNavigator navigator;

    RefreshScreensRunnable(ScreensNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        navigator.refreshTree();
        navigator.updateWindowCaptions();
    }
}
