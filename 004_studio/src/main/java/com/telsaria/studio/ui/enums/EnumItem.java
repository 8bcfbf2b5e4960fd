/*
 * Tree leaf that wraps one enum together with the package node it was listed under. Equality and
 * the hash code use only the wrapped enum. Because of this, the wrappers the container rebuilds on
 * every getChildren call, or after a refresh, still match the ids saved as selected or expanded.
 */
package com.telsaria.studio.ui.enums;

import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.ui.util.TreeNode;

class EnumItem {
    private Enum enumDefinition;
    private TreeNode<Enum> parent;

    EnumItem(Enum enumDefinition, TreeNode<Enum> parent) {
        this.enumDefinition = enumDefinition;
        this.parent = parent;
    }

    public Enum getEnum() {
        return enumDefinition;
    }

    public void setEnum(Enum enumDefinition) {
        this.enumDefinition = enumDefinition;
    }

    public TreeNode<Enum> getParent() {
        return parent;
    }

    public void setParent(TreeNode<Enum> parent) {
        this.parent = parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnumItem enumItem = (EnumItem) o;

        if (enumDefinition != null ? !enumDefinition.equals(enumItem.enumDefinition) : enumItem.enumDefinition != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return enumDefinition != null ? enumDefinition.hashCode() : 0;
    }

    @Override
    public String toString() {
        // A leaf is labelled with its enum's class name, so a wrapper with no enum set cannot be
        // rendered.
        return enumDefinition.getClassName();
    }
}
