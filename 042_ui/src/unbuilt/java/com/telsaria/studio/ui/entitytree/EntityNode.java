/*
 * Tree node wrapping one entity under a package node, identified by that entity alone.
 */
package com.telsaria.studio.ui.entitytree;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ModelElement;
import com.telsaria.studio.ui.TreeNode;
import com.telsaria.studio.ui.tree.PackageNode;

class EntityNode extends TreeNode {
    private Entity entity;

    EntityNode(Entity entity, PackageNode<ModelElement> parent) {
        super(entity, parent);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Equals and hashCode both use only the entity. The content provider builds new nodes on every
     * getChildren call, so separately built nodes for the same entity must compare equal.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityNode that = (EntityNode) o;

        if (!entity.equals(that.getEntity())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return entity.hashCode();
    }

    @Override
    public String toString() {
        // An entity whose class name is null or empty is shown as "unnamed".
        return !Strings.isNullOrEmpty(entity.getClassName()) ? entity.getClassName() : "unnamed";
    }
}
