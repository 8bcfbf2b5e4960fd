/*
 * Edit-button listener that only delegates to the owning panel's openFtsEditor, which decides
 * whether an editor page is shown.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.ui.Button;

class FtsEditClickListener implements Button.ClickListener {

    final FtsNavigatorPanel owner;

    FtsEditClickListener(FtsNavigatorPanel owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        owner.openFtsEditor();
    }
}
