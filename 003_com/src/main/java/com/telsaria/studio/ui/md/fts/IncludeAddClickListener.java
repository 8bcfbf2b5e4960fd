/*
 * Appends a new rule row to the given rule grid when the add button is clicked.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.common.model.FtsItem;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class IncludeAddClickListener implements Button.ClickListener {

    final GridLayout layout;
    final FtsItemPropertiesPanel owner;

    IncludeAddClickListener(FtsItemPropertiesPanel owner, GridLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // getRows() is the index just past the last row, so the row lands at the bottom; it starts
        // as a regular-expression rule ".*".
        owner.createIncludeRow(layout, layout.getRows(),
                new FtsItem.Include(".*", FtsItem.IncludeType.RE));
    }
}
