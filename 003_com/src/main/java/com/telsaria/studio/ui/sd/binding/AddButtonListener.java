/*
 * Handles clicks on the panel's two add buttons. It creates a datasource with an id that is not
 * yet used and attaches it either under the tree's current selection or to the screen's top-level
 * list. It then asks the panel to rebuild the tree with the new entry selected. The parentOnly
 * flag picks the mode, and in nested mode a selected nested datasource must already have a
 * property.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.model.Datasource;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;

import java.util.List;

class AddButtonListener implements Button.ClickListener {
    /**
     * When true, the new datasource becomes a child of the selected one; with nothing selected it
     * still falls back to a top-level entry.
     */
    private boolean parentOnly;
    final DatasourcePanel panel;

    public AddButtonListener(DatasourcePanel panel, boolean parentOnly) {
        this.panel = panel;
        this.parentOnly = parentOnly;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Object itemId = panel.tree.getValue();
        BeanItem item = (BeanItem) panel.tree.getItem(itemId);
        Datasource selectedDs = item == null ? null : (Datasource) item.getBean();

        // Nesting under a nested datasource whose property is unset is refused; nothing is created
        // and the tree stays as it was.
        if (parentOnly && selectedDs != null && selectedDs.isNested() && selectedDs.getProperty() == null) {
            panel.app.showWrapNotification("A property is required for the selected nested datasource");
            return;
        }

        Datasource ds = Datasource.create("datasource");
        ds.setId(generateNewId(panel.screen.getDatasources()));

        // Top-level datasources get the _local view name and an empty query; nested children get
        // neither and are instead linked to their parent in both directions.
        if (parentOnly && selectedDs != null) {
            selectedDs.getChildren().add(ds);
            ds.setParent(selectedDs);
        } else {
            ds.setViewName("_local");
            ds.setQuery("");
            panel.screen.getDatasources().add(ds);
        }

        // Passing true selects the new entry and moves focus to the editor's tagName field.
        panel.refreshTree(ds, true);
    }

    /**
     * Tries newDs, then newDs1, newDs2 and so on until no datasource anywhere in the hierarchy
     * uses the id; with newDs and newDs1 taken the result is newDs2.
     */
    private String generateNewId(List<Datasource> datasources) {
        String prefix = "newDs";
        if (datasources == null || datasources.isEmpty()) {
            return prefix;
        }
        int x = 0;
        String id = prefix;
        while (findDatasource(datasources, id) != null) {
            x++;
            id = prefix + x;
        }
        return id;
    }

    /**
     * Depth-first search by id over the list and each nested children list; returns the first
     * match or null.
     */
    private Datasource findDatasource(List<Datasource> datasources, String id) {
        if (datasources == null || datasources.isEmpty()) {
            return null;
        }
        for (Datasource ds : datasources) {
            if (ds.getId().equals(id)) {
                return ds;
            }
            Datasource subDs = findDatasource(ds.getChildren(), id);
            if (subDs != null) {
                return subDs;
            }
        }
        return null;
    }
}
