/*
 * Tree node for one view. It keeps the entity node it belongs to and, when nested, the view node
 * it extends; the content provider reads these links in getParent.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.TreeNode;

class ViewNode extends TreeNode {
    private View view;
    private EntityNode parentEntity;
    private ViewNode parentView;

    ViewNode(View view, EntityNode parentEntity, ViewNode parentView) {
        // The superclass gets a null parent; the parents live in these fields instead.
        super(view, null);
        this.view = view;
        this.parentEntity = parentEntity;
        this.parentView = parentView;
    }

    public View getView() {
        return view;
    }

    public EntityNode getParentEntity() {
        return parentEntity;
    }

    public ViewNode getParentView() {
        return parentView;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewNode viewNode = (ViewNode) o;

        // Equality covers the view and both parent links, any of which may be null. The same view
        // reached through different parents counts as a different node.
        if (parentEntity != null ? !parentEntity.equals(viewNode.parentEntity) : viewNode.parentEntity != null)
            return false;
        if (parentView != null ? !parentView.equals(viewNode.parentView) : viewNode.parentView != null) return false;
        if (view != null ? !view.equals(viewNode.view) : viewNode.view != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, multiplying by 31 at each step and
        // using 0 for null.
        int result = view != null ? view.hashCode() : 0;
        result = 31 * result + (parentEntity != null ? parentEntity.hashCode() : 0);
        result = 31 * result + (parentView != null ? parentView.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "view : " + view.getName();
    }
}
