/*
 * Runnable that rebuilds the navigator tree and then refreshes the window captions on the owning
 * ScreensNavigator, in that order.
 */
package com.telsaria.studio.ui.screennavigator;

class ReloadTask implements Runnable {

    final ScreensNavigator owner;

    ReloadTask(ScreensNavigator screensNavigator) {
        owner = screensNavigator;
    }

    @Override
    public void run() {
        owner.refreshTree();
        owner.updateWindowCaptions();
    }
}
