/*
 * Handles the closing of an entity picker window: only when the window was committed with a
 * non-null selection does it wrap that entity in a new item, add the item to the panel's bean
 * container and make it the table's selected value.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.ui.common.EntitySelectWindow;
import com.vaadin.ui.Window;

import java.util.Collections;

class FtsPickerCloseListener implements Window.CloseListener {

    final FtsPropertiesPanel panel;

    FtsPickerCloseListener(FtsPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void windowClose(Window.CloseEvent event) {
        // The cast expects the listener to be attached only to EntitySelectWindow instances; any
        // other window type throws ClassCastException here.
        EntitySelectWindow pickerWindow = (EntitySelectWindow) event.getWindow();
        if (pickerWindow.isCommitted()) {
            Entity selected = pickerWindow.getSelectedEntity();
            if (selected != null) {
                FtsItem item = new FtsItem(selected);
                // Each new item starts with exactly one include, pattern ".*" of type RE.
                item.setIncludes(
                        Collections.singletonList(
                                new FtsItem.Include(".*", FtsItem.IncludeType.RE)));
                panel.ftsBeans.addBean(item);
                panel.entityTable.setValue(item);
            }
        }
    }
}
