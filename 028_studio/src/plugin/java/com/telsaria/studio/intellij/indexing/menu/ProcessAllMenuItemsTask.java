/*
 * Runs a scoped walk over all menu items as a Runnable, passing the scope and processor to
 * MenuSearchImpl.doProcessMenuItems.
 */
package com.telsaria.studio.intellij.indexing.menu;

import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

class ProcessAllMenuItemsTask implements Runnable {
    final GlobalSearchScope scope;
    final Processor<MenuItem> processor;
    final MenuSearchImpl menuSearch;

    ProcessAllMenuItemsTask(MenuSearchImpl menuSearchImpl, GlobalSearchScope globalSearchScope, Processor<MenuItem> processor) {
        this.menuSearch = menuSearchImpl;
        this.scope = globalSearchScope;
        this.processor = processor;
    }

    /**
     * If the indexes are not ready, the IndexNotReadyException is swallowed. Run then returns
     * normally, and the processor may have seen only some of the items, or none.
     */
    public void run() {
        try {
            this.menuSearch.doProcessMenuItems(this.scope, this.processor);
        } catch (IndexNotReadyException ignored) {
        }
    }
}
