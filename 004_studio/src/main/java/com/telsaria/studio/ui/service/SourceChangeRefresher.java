/*
 * A Runnable that makes the given page check for external changes when it runs, letting a
 * file-change check be queued.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;

class SourceChangeRefresher implements Runnable {
    final ServiceDesignPage page;

    SourceChangeRefresher(ServiceDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.checkExternalChanges();
    }
}
