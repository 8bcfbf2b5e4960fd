/*
 * Filters a stream of menu items, passing on to the wrapped processor only those whose id equals
 * the stored id.
 */
package com.telsaria.studio.intellij.indexing.menu;

import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.util.Processor;

class IdMatchingProcessor implements Processor<MenuItem> {
    final String id;
    final Processor<MenuItem> processor;
    final MenuSearchImpl menuSearch;

    IdMatchingProcessor(MenuSearchImpl menuSearchImpl, String id, Processor<MenuItem> processor) {
        this.menuSearch = menuSearchImpl;
        this.id = id;
        this.processor = processor;
    }

    /**
     * Non-matching items return true so the walk goes on. A match returns the wrapped processor's
     * answer, so a false from it stops the walk.
     */
    public boolean process(MenuItem item) {
        if (this.id.equals(item.id)) {
            return this.processor.process(item);
        }
        return true;
    }
}
