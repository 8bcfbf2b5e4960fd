/*
 * Runnable that has the page recheck external changes; EntityDesignPage queues it when the
 * entity's source file changes.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.ui.ed.EntityDesignPage;

class ReferenceChangeRefresher implements Runnable {
    final EntityDesignPage page;

    ReferenceChangeRefresher(EntityDesignPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.checkExternalChanges();
    }
}
