/*
 * Tree node wrapping an item model and an ItemContent target. Equality and hash go by runtime
 * class and model only, so two nodes of one subclass with equal models are equal whatever their
 * targets; this lets refreshTree match old ids after a reload.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.common.model.ItemModel;
import com.telsaria.studio.ui.tree.ItemContent;

public abstract class NavigatorItem {

    protected ItemModel model;
    protected ItemContent target;

    protected NavigatorItem(ItemModel model, ItemContent target) {
        this.model = model;
        this.target = target;
    }

    public ItemModel getModel() {
        return model;
    }

    public ItemContent getTarget() {
        return target;
    }

    /**
     * Defaults read by getActions; subclasses override them to hide Add or Remove.
     */
    public boolean canAdd() {
        return true;
    }

    public boolean canRemove() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NavigatorItem that = (NavigatorItem) o;
        return !(model != null ? !model.equals(that.model) : that.model != null);
    }

    @Override
    public int hashCode() {
        return model != null ? model.hashCode() : 0;
    }

}
