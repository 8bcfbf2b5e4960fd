package com.telsaria.studio.ui.enums;

import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.ui.util.TreeNode;

/**
 * Tree leaf for one enum. Equality and hash use only the enum, not the parent, so leaves rebuilt
 * by each getChildren call or refresh match the old ones.
 */
class EnumItem {
    private EnumDefinition enumDefinition;
    private TreeNode<EnumDefinition> parent;

    EnumItem(EnumDefinition enumDefinition, TreeNode<EnumDefinition> parent) {
        this.enumDefinition = enumDefinition;
        this.parent = parent;
    }

    public EnumDefinition getEnum() {
        return enumDefinition;
    }

    public void setEnum(EnumDefinition enumDefinition) {
        this.enumDefinition = enumDefinition;
    }

    public TreeNode<EnumDefinition> getParent() {
        return parent;
    }

    public void setParent(TreeNode<EnumDefinition> parent) {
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
        // The caption is the class name only, without the package.
        return enumDefinition.getClassName();
    }
}
