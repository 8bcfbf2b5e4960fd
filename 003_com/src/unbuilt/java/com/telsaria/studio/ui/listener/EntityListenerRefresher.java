package com.telsaria.studio.ui.listener;

/**
 * Rechecks the page after the project's entity listener list changed.
 */
class EntityListenerRefresher implements Runnable {
    final ListenerDesignPage page;

    EntityListenerRefresher(ListenerDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.checkExternalChanges();
    }
}
