/*
 * Deletes the datasource selected in the tree and rebuilds the tree. A nested datasource is
 * removed from its parent's children and the parent is selected. A top-level one is removed from
 * the screen's list and the first remaining entry is selected. If none remain, focus moves to the
 * New button.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.model.Datasource;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;

import java.util.List;

class DeleteButtonListener implements Button.ClickListener {
    final DatasourcePanel panel;

    DeleteButtonListener(DatasourcePanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Object itemId = panel.tree.getValue();
        if (itemId == null) {
            return;
        }

        Item item = panel.tree.getItem(itemId);
        @SuppressWarnings("unchecked")
        Datasource datasource = ((BeanItem<Datasource>) item).getBean();

        Datasource selectDs = null;

        Datasource parent = datasource.getParent();
        if (parent != null) {
            parent.getChildren().remove(datasource);
            selectDs = parent;
        } else {
            List<Datasource> list = panel.screen.getDatasources();
            list.remove(datasource);

            if (!list.isEmpty()) {
                selectDs = list.get(0);
            } else {
                panel.addButton.focus();
            }
        }

        panel.refreshTree(selectDs, false);
    }
}
