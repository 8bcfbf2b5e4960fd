/*
 * On a menu mode change it detaches itself from the mode option group, so it reacts only once,
 * then rebuilds the tree and removes the split panel's second component if one is present.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.data.Property;

class SplitChangeListener implements Property.ValueChangeListener {
    final MenuDesignPage page;

    SplitChangeListener(MenuDesignPage page) {
        this.page = page;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        page.menuModeOptionGroup.removeValueChangeListener(this);
        page.initTree();
        // The second component may already be absent, so it is removed only when present.
        if (page.split.getSecondComponent() != null) {
            page.split.removeComponent(page.split.getSecondComponent());
        }
    }
}
