/*
 * Handles ListBuilder's move-up button. With exactly one row selected in the right table, it
 * shifts that item one place earlier, reselects it and then reapplies the builder's value. It
 * fires an UP change even when nothing moved.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

import java.util.Collection;

class MoveUpClickListener implements Button.ClickListener {
    final ListBuilder builder;

    MoveUpClickListener(ListBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Collection<ListBuilder.Item> target = (Collection<ListBuilder.Item>) builder.rightTable.getValue();
        if (target != null && target.size() == 1) {
            ListBuilder.Item entry = target.iterator().next();
            builder.moveItem(entry, -1);
            builder.rightTable.select(entry);
            builder.setValue(builder.value);
        }

        builder.fireChange(ListBuilder.ChangeType.UP);
    }
}
