package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.common.model.FtsIncludeRule;
import com.telsaria.studio.common.model.FtsItem;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;

class IncludeAddClickListener implements Button.ClickListener {

    final GridLayout layout;
    final FtsItemEditor owner;

    IncludeAddClickListener(FtsItemEditor owner, GridLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Appends a row at getRows(), one past the last row, with a default RE rule ".*".
        // addIncludeRow grows the grid by exactly that one row.
        owner.addIncludeRow(layout, layout.getRows(),
                new FtsIncludeRule(".*", FtsItem.IncludeType.RE));
    }
}
