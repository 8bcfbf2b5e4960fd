/*
 * Runnable that makes the page show its external-change dialog when queued after a file on disk
 * changes.
 */
package com.telsaria.studio.ui.listener;

class FileChangeRefresher implements Runnable {
    final EntityListenerDesignPage page;

    FileChangeRefresher(EntityListenerDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.showExternalChangeDialog();
    }
}
