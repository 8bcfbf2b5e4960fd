/*
 * Reacts to a change of the item table's selection: it first commits the editor shown in the
 * split's second pane, then either shows a fresh editor for the newly selected bean and enables
 * delete, or removes the editor and disables delete when the selection becomes null.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.common.model.FtsItem;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;

class FtsTableSelectionListener implements Property.ValueChangeListener {

    final FtsPropertiesPanel panel;

    FtsTableSelectionListener(FtsPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object selected = event.getProperty().getValue();

        final FtsItemPropertiesPanel itemEditor = (FtsItemPropertiesPanel) panel.split.getSecondComponent();
        if (itemEditor != null) {
            // Committing before the pane is replaced or removed writes the previous item's pending
            // edits into its bean; skipping it would lose them.
            itemEditor.commit();
        }

        if (selected != null) {
            // The selected value is the bean itself, used as the container's item id.
            final BeanItem<FtsItem> item = panel.ftsBeans.getItem(selected);
            FtsItemPropertiesPanel editor = new FtsItemPropertiesPanel(item.getBean(), panel.msg);
            panel.split.setSecondComponent(editor);
            panel.deleteButton.setEnabled(true);
        } else {
            if (itemEditor != null) {
                panel.split.removeComponent(itemEditor);
            }
            panel.deleteButton.setEnabled(false);
        }
    }
}
