/*
 * Handles ListBuilder's move-down button. With exactly one row selected in the right table, it
 * shifts that item one place later, reapplies the builder's value and reselects the item. It fires
 * a DOWN change even when nothing moved.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

import java.util.Collection;

class MoveDownClickListener implements Button.ClickListener {
    final ListBuilder builder;

    MoveDownClickListener(ListBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Collection<ListBuilder.Item> target = (Collection<ListBuilder.Item>) builder.rightTable.getValue();
        if (target != null && target.size() == 1) {
            ListBuilder.Item entry = target.iterator().next();
            builder.moveItem(entry, +1);
            builder.setValue(builder.value);
            builder.rightTable.select(entry);
        }

        builder.fireChange(ListBuilder.ChangeType.DOWN);
    }
}
