/*
 * Deletes the grid row that holds this listener's own remove button.
 */
package com.telsaria.studio.ui.md.fts;

import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class IncludeRemoveClickListener implements Button.ClickListener {

    final GridLayout layout;
    final Button button;

    final FtsItemPropertiesPanel owner;

    IncludeRemoveClickListener(FtsItemPropertiesPanel owner, GridLayout layout, Button button) {
        this.owner = owner;
        this.layout = layout;
        this.button = button;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The row is looked up at click time rather than stored, because removing earlier rows
        // shifts later ones up.
        GridLayout.Area include = layout.getComponentArea(button);
        // Null when the button is no longer in the layout.
        if (include == null)
            return;

        layout.removeRow(include.getRow1());
    }
}
