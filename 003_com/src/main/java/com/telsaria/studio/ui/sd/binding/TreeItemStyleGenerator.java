/*
 * Gives each tree item a style name from its datasource's inheritance state: modified for
 * MODIFIED, inherited for PARENT, and none for any other state. The states are set by
 * reloadDatasources, which runs before each rebuild and on editor clear.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.model.Datasource;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.ContainerHierarchicalWrapper;
import com.vaadin.ui.Tree;

class TreeItemStyleGenerator implements Tree.ItemStyleGenerator {
    final DatasourcePanel panel;

    TreeItemStyleGenerator(DatasourcePanel panel) {
        this.panel = panel;
    }

    @Override
    public String getStyle(Tree source, Object itemId) {
        // Reads the panel's current container rather than the source argument; the generator is
        // registered only on panel.tree, so both refer to the same tree.
        ContainerHierarchicalWrapper c = (ContainerHierarchicalWrapper) panel.tree.getContainerDataSource();
        @SuppressWarnings("unchecked")
        BeanItem<Datasource> item = (BeanItem<Datasource>) c.getItem(itemId);
        Datasource datasource = item.getBean();
        switch (datasource.getInheritanceState()) {
            case MODIFIED:
                return "modified";
            case PARENT:
                return "inherited";
            default:
                return null;
        }
    }
}
