/*
 * Tree node for one enum under a package node, labelled with the enum's class name.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.ModelElement;
import com.telsaria.studio.ui.TreeNode;
import com.telsaria.studio.ui.tree.PackageNode;

class EnumNode extends TreeNode {
    private EnumType enumType;

    EnumNode(EnumType enumType, PackageNode<ModelElement> parent) {
        super(enumType, parent);
        this.enumType = enumType;
    }

    public EnumType getEnumType() {
        return enumType;
    }

    /**
     * Only this node's own field changes; the setter passes nothing to the superclass.
     */
    public void setEnumType(EnumType enumType) {
        this.enumType = enumType;
    }

    @Override
    public String toString() {
        return enumType.getClassName();
    }
}
