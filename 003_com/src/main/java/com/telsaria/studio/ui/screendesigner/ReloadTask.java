/*
 * Runnable that makes the page check for external changes whenever it is run.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.ScreenDesignPage;
class ReloadTask implements Runnable {
    final ScreenDesignPage page;

    ReloadTask(ScreenDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.checkExternalChanges();
    }
}
