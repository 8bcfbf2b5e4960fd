/*
 * Visitor that adds each datasource to the tree's bean container and records its parent in the
 * hierarchy wrapper. It needs pre-order visits, so that a parent's uniqueId is already present
 * when setParent names it.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.common.model.Datasource;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.ContainerHierarchicalWrapper;

class TreeItemAdder implements DatasourceVisitor {
    final BeanContainer container;
    final ContainerHierarchicalWrapper hierarchy;
    final DatasourcePanel panel;

    TreeItemAdder(DatasourcePanel panel, BeanContainer container, ContainerHierarchicalWrapper hierarchy) {
        this.panel = panel;
        this.container = container;
        this.hierarchy = hierarchy;
    }

    @Override
    public void accept(Datasource datasource) {
        container.addBean(datasource);

        // The wrapper is refreshed after each add, so it knows the new id before setParent and
        // setChildrenAllowed use it.
        hierarchy.updateHierarchicalWrapper();
        if (datasource.getParent() != null) {
            hierarchy.setParent(datasource.getUniqueId(), datasource.getParent().getUniqueId());
        }
        // A datasource shows as expandable only when it has children; leaves get no expand
        // control.
        hierarchy.setChildrenAllowed(datasource.getUniqueId(), !datasource.getChildren().isEmpty());
    }
}
