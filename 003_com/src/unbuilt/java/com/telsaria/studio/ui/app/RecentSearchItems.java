/*
 * Keeps a newest-first list of search items, where re-adding an item moves it to the front and the
 * oldest is dropped when the list is full. With capacity 3, adding D to [B,A,C] gives [D,B,A], and
 * adding A to [B,A,C] gives [A,B,C].
 */
package com.telsaria.studio.ui.app;

import java.util.LinkedList;
import java.util.function.Consumer;

/**
 * Most recently used search items, newest first, limited to a fixed capacity.
 */
class RecentSearchItems {
    private LinkedList<SearchItem> items;
    private int capacity;
    final SearchResults owner;

    public RecentSearchItems(SearchResults owner, int capacity) {
        this.owner = owner;
        this.items = new LinkedList<>();
        this.capacity = capacity;
    }

    public void addRecent(SearchItem item) {
        if (this.items.contains(item)) {
            this.items.remove(item);
        }
        if (this.items.size() == this.capacity) {
            this.items.removeLast();
        }
        this.items.add(0, item);
    }

    public void forEachRecent(Consumer<? super SearchItem> action) {
        this.items.forEach(action);
    }

    public void pruneInaccessible() {
        // Drops the items the owner no longer matches.
        this.items.removeIf(item -> {
            return !this.owner.matches(item);
        });
    }
}
