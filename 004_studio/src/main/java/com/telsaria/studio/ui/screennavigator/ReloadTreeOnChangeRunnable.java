/*
 * Rebuilds the navigator's screen tree; queued when a screen's id, reference or module changes.
 */
package com.telsaria.studio.ui.screennavigator;

class ReloadTreeOnChangeRunnable implements Runnable {
    final ScreensNavigator navigator;

    ReloadTreeOnChangeRunnable(ScreensNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        navigator.refreshTree();
    }
}
