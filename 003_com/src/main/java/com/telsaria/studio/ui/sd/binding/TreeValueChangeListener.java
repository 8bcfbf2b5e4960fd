/*
 * On each tree selection change, hands the selected item (or null) to the editor together with the
 * screen's module. It shows the editor only when something is selected and enables Delete and New
 * nested to match. New nested is then turned off again for runtimePropsDatasource and key-value
 * datasources.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.model.Datasource;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

class TreeValueChangeListener implements Property.ValueChangeListener {
    final DatasourcePanel panel;

    TreeValueChangeListener(DatasourcePanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Object itemId = panel.tree.getValue();
        Item item = panel.tree.getItem(itemId);
        // The editor is called even with no selection, so it receives a null item, for example
        // after a delete empties the tree.
        panel.editor.setItem(item, panel.tree, panel.screen.getModule());
        if (itemId != null) {
            panel.editor.setVisible(true);
        } else {
            panel.editor.setVisible(false);
        }
        panel.addNestedButton.setEnabled(itemId != null);
        panel.removeButton.setEnabled(itemId != null);
        if (item != null) {
            @SuppressWarnings("unchecked")
            Datasource datasource = ((BeanItem<Datasource>) item).getBean();
            if (datasource.getTagName().equals("runtimePropsDatasource") || datasource.isKeyValueDs()) {
                panel.addNestedButton.setEnabled(false);
            }
        }
    }
}
