/*
 * Runnable that reloads the panel's table with firstLoad true, so the reload can be queued and run
 * later.
 */
package com.telsaria.studio.ui.dbupdate;

import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPanel;
class RefreshTask implements Runnable {

    final DbUpdateScriptsPanel panel;

    RefreshTask(DbUpdateScriptsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.reloadTable(true);
    }
}
