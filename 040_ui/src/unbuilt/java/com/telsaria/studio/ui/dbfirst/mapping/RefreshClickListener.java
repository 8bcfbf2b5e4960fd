/*
 * Refresh button listener that hands each click to the owning panel's remap of the selected
 * mapping.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

class RefreshClickListener implements Button.ClickListener {
    final MappingPanel owner;

    RefreshClickListener(MappingPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.remap();
    }
}
