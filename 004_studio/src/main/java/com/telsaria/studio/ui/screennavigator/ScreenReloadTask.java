/*
 * Wraps a call to the page's checkExternalChanges in a Runnable so it can be queued, as
 * onProjectChanged does through app.accessSynchronously.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.ui.sd.ScreenDesignPage;

public class ScreenReloadTask implements Runnable {
    final ScreenDesignPage page;

    public ScreenReloadTask(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.checkExternalChanges();
    }
}
