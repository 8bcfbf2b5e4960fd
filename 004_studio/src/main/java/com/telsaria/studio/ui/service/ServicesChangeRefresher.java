/*
 * A Runnable wrapper that asks the given page to check for external changes, so the check can be
 * queued and run later.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.ui.serviced.ServiceDesignPage;

class ServicesChangeRefresher implements Runnable {
    final ServiceDesignPage page;

    ServicesChangeRefresher(ServiceDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.checkExternalChanges();
    }
}
