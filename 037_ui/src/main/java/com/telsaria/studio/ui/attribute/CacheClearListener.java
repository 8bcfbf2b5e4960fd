/*
 * Empties the owning editor's cache entries as soon as the window this listener is attached to
 * closes, so cached data does not outlive the window.
 */
package com.telsaria.studio.ui.attribute;

import com.vaadin.ui.Window;

class CacheClearListener implements Window.CloseListener {

    final AttributeEditor owner;

    CacheClearListener(AttributeEditor owner) {
        this.owner = owner;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        owner.cache.getEntries().clear();
    }
}
