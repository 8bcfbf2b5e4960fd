/*
 * Remove button listener that hands each click to the owning panel's removal of the selected
 * mapping.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

class RemoveClickListener implements Button.ClickListener {
    final MappingPanel owner;

    RemoveClickListener(MappingPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.removeMapping();
    }
}
