/*
 * Pairs an Entity with the tree node that holds it. Equality and hash code depend only on the
 * entity, so two holders of the same entity in different nodes count as equal. The display text is
 * the entity's class name, or "unnamed" when that is null or empty.
 */
package com.telsaria.studio.ui.designer;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.util.TreeNode;

class MetaClassHolder {

    private Entity metaClass;

    private TreeNode<Entity> holder;

    MetaClassHolder(Entity metaClass, TreeNode<Entity> holder) {
        this.metaClass = metaClass;
        this.holder = holder;
    }

    public Entity getMetaClass() {
        return metaClass;
    }

    public TreeNode<Entity> getHolder() {
        return holder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaClassHolder that = (MetaClassHolder) o;

        if (!metaClass.equals(that.getMetaClass())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return metaClass.hashCode();
    }

    @Override
    public String toString() {
        return Strings.isNullOrEmpty(metaClass.getClassName()) ? "unnamed" : metaClass.getClassName();
    }
}
