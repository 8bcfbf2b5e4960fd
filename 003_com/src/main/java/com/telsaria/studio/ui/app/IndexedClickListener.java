/*
 * Passes its fixed option index to the owning dialog's handleResult on each click, so a button can
 * report the choice it stands for.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class IndexedClickListener implements Button.ClickListener {
    final OptionsDialog owner;
    final int index;

    IndexedClickListener(OptionsDialog optionDialog, int index) {
        this.owner = optionDialog;
        this.index = index;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.handleResult(index);
    }
}
