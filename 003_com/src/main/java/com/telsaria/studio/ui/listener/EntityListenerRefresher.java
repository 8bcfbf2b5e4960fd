/*
 * Runnable that asks the page for its external-change dialog, so that the call can be queued
 * through the app's synchronous UI access.
 */
package com.telsaria.studio.ui.listener;

class EntityListenerRefresher implements Runnable {
    final EntityListenerDesignPage page;

    EntityListenerRefresher(EntityListenerDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.showExternalChangeDialog();
    }
}
