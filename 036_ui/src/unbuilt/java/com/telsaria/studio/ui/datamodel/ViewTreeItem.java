/*
 * Tree node for one view, holding the entity node it sits under and, when nested, the item of its
 * parent view; EntityTreeProvider.getParent follows these links upward.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.NavigatorItem;

class ViewTreeItem extends NavigatorItem {
    private View view;
    private EntityNode entityNode;
    private ViewTreeItem parentView;

    ViewTreeItem(View view, EntityNode entityNode, ViewTreeItem parentView) {
        super(view, null);
        this.view = view;
        this.entityNode = entityNode;
        this.parentView = parentView;
    }

    public View getView() {
        return view;
    }

    public EntityNode getEntityNode() {
        return entityNode;
    }

    public ViewTreeItem getParentView() {
        return parentView;
    }


    @Override
    public boolean equals(Object o) {
        // Equality compares view, entity node and the parent item, and so the whole parent chain.
        // The same view reached under different parents therefore gives distinct items.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewTreeItem that = (ViewTreeItem) o;

        if (entityNode != null ? !entityNode.equals(that.entityNode) : that.entityNode != null) return false;
        if (parentView != null ? !parentView.equals(that.parentView) : that.parentView != null) return false;
        if (view != null ? !view.equals(that.view) : that.view != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, each step multiplying by 31, so
        // equal items hash alike.
        int result = view != null ? view.hashCode() : 0;
        result = 31 * result + (entityNode != null ? entityNode.hashCode() : 0);
        result = 31 * result + (parentView != null ? parentView.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "view : " + view.getName();
    }
}
