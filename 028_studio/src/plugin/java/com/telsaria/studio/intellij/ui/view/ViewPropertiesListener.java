/*
 * Keeps the properties value model in step with the tree: on every tree model event it stores the
 * view builder's current result view properties into it.
 */
package com.telsaria.studio.intellij.ui.view;

import com.intellij.util.ui.tree.TreeModelAdapter;

import javax.swing.event.TreeModelEvent;

import org.jetbrains.annotations.NotNull;

class ViewPropertiesListener extends TreeModelAdapter {
    final ViewTreeModel model;

    ViewPropertiesListener(ViewTreeModel model) {
        this.model = model;
    }

    protected void process(@NotNull TreeModelEvent event, @NotNull EventType type) {
        model.propertiesModel.setValue(model.viewBuilder.resultViewProperties());
    }
}
