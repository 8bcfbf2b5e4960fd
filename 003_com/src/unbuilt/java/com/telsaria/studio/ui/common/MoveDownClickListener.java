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
        Collection<ListEntry> target = (Collection<ListEntry>) builder.targetList.getValue();
        // Moves one step down only when exactly one target entry is selected, then reselects it.
        // DOWN is fired even when nothing moved.
        if (target != null && target.size() == 1) {
            ListEntry entry = target.iterator().next();
            builder.move(entry, +1);
            builder.refresh(builder.targetItems);
            builder.targetList.select(entry);
        }

        builder.fireChange(ListBuilder.ChangeType.DOWN);
    }
}
