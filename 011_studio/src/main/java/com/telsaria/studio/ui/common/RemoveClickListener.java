package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

class RemoveClickListener implements Button.ClickListener {
    final ListBuilder owner;

    RemoveClickListener(ListBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Items are removed before fireChange runs, so the action is reported after the removal.
        owner.removeSelected();
        owner.fireChange(ListBuilder.ChangeType.REMOVE);
    }
}
