/*
 * Navigator tree node for one view, linked to its entity node and, for nested views, to the view
 * node it extends. NavigatorItem gets a null parent, so these two fields carry the hierarchy the
 * container's getParent walks.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.NavigatorItem;

class ViewNode extends NavigatorItem {

    private View view;
    private EntityNode entityNode;
    private ViewNode parentViewNode;

    /**
     * parentViewNode is null for views listed directly under the entity node.
     */
    ViewNode(View view, EntityNode entityNode, ViewNode parentViewNode) {
        super(view, null);
        this.view = view;
        this.entityNode = entityNode;
        this.parentViewNode = parentViewNode;
    }

    public View getView() {
        return view;
    }

    public EntityNode getEntityNode() {
        return entityNode;
    }

    public ViewNode getParentViewNode() {
        return parentViewNode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewNode viewNode = (ViewNode) o;

        if (entityNode != null ? !entityNode.equals(viewNode.entityNode) : viewNode.entityNode != null) return false;
        if (parentViewNode != null ? !parentViewNode.equals(viewNode.parentViewNode) : viewNode.parentViewNode != null)
            return false;
        if (view != null ? !view.equals(viewNode.view) : viewNode.view != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = view != null ? view.hashCode() : 0;
        result = 31 * result + (entityNode != null ? entityNode.hashCode() : 0);
        result = 31 * result + (parentViewNode != null ? parentViewNode.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "view : " + view.getName();
    }
}
