/*
 * Runnable that has the page recheck external changes; EntityDesignPage queues it when a foreign
 * history action touches entities.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.ed.EntityDesignPage;

class EntitiesChangeRefresher implements Runnable {
    final EntityDesignPage page;

    EntitiesChangeRefresher(EntityDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.checkExternalChanges();
    }
}
