/*
 * Wraps an EntityListener as a navigator tree leaf, keeping a typed reference beside what the
 * superclass receives, and labels the node with the listener's class name.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemKeyDescriptor;

class ClassNode extends NavigatorItem {
    private EntityListener model;

    ClassNode(EntityListener model, ItemKeyDescriptor<ItemKey> itemKeyDescriptor) {
        super(model, itemKeyDescriptor);
        this.model = model;
    }

    public EntityListener getModel() {
        return model;
    }

    public void setModel(EntityListener model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return model.getClassName();
    }

}
