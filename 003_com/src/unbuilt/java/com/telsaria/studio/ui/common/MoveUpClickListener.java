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
        Collection<ListEntry> target = (Collection<ListEntry>) builder.targetList.getValue();
        // Moves one step up only when exactly one target entry is selected. UP is fired even when
        // nothing moved.
        if (target != null && target.size() == 1) {
            ListEntry entry = target.iterator().next();
            builder.move(entry, -1);
            builder.targetList.select(entry);
            builder.refresh(builder.targetItems);
        }

        builder.fireChange(ListBuilder.ChangeType.UP);
    }
}
