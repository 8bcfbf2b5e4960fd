/*
 * Runs rebuildDesktopPanel of the given navigator when executed, replacing or dropping its desktop
 * panel.
 */
package com.telsaria.studio.ui.menunav;

class MenuReloadTask implements Runnable {

    final MenuNavigatorContent navigator;

    MenuReloadTask(MenuNavigatorContent navigator) {
        this.navigator = navigator;
    }

    @Override
    public void run() {
        navigator.rebuildDesktopPanel();
    }
}
