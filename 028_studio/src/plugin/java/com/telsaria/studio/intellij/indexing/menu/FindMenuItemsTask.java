/*
 * Wraps a lookup of menu items by id as a Runnable, whose run hands the id and processor to
 * MenuSearchImpl.doFindMenuItems.
 */
package com.telsaria.studio.intellij.indexing.menu;

import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

class FindMenuItemsTask implements Runnable {
    final String id;
    final GlobalSearchScope scope;
    final Processor<MenuItem> processor;
    final MenuSearchImpl menuSearch;

    FindMenuItemsTask(MenuSearchImpl menuSearchImpl, String id, GlobalSearchScope globalSearchScope, Processor<MenuItem> processor) {
        this.menuSearch = menuSearchImpl;
        this.id = id;
        this.scope = globalSearchScope;
        this.processor = processor;
    }

    /**
     * An IndexNotReadyException, raised when indexes are unavailable, is swallowed. Run then
     * returns normally, and the processor keeps only the items it received before the search
     * stopped.
     */
    public void run() {
        try {
            this.menuSearch.doFindMenuItems(this.id, this.processor);
        } catch (IndexNotReadyException ignored) {
        }
    }
}
