/*
 * Rebuilds the navigator's screen tree; queued when a screens-loaded event arrives.
 */
package com.telsaria.studio.ui.screennavigator;

class ReloadTreeRunnable implements Runnable {
    final ScreensNavigator navigator;

    ReloadTreeRunnable(ScreensNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        navigator.refreshTree();
    }
}
