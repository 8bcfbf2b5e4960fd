/*
 * Tree id for one listener, together with the package node it is listed under. Equality and hash
 * use only the wrapped listener and ignore the parent node. Because of this, wrappers that the
 * container rebuilds on each getChildren call still match ids saved for expansion, selection and
 * context-menu targets. toString gives the listener's class name as the item's text.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.ui.util.TreeNode;

class ListenerTreeItem {
    private EntityListener entity;
    private TreeNode<EntityListener> parentNode;

    public ListenerTreeItem(EntityListener entity, TreeNode<EntityListener> parentNode) {
        this.entity = entity;
        this.parentNode = parentNode;
    }

    public EntityListener getEntity() {
        return entity;
    }

    public void setEntity(EntityListener entity) {
        this.entity = entity;
    }

    public TreeNode<EntityListener> getParentNode() {
        return parentNode;
    }

    public void setParentNode(TreeNode<EntityListener> parentNode) {
        this.parentNode = parentNode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListenerTreeItem that = (ListenerTreeItem) o;

        if (entity != null ? !entity.equals(that.entity) : that.entity != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return entity != null ? entity.hashCode() : 0;
    }

    @Override
    public String toString() {
        return entity.getClassName();
    }
}
