/*
 * Navigator tree node for one enum. The enum and its parent tree node go to NavigatorItem, the
 * enum is also kept for getEnum, and the node's label is the enum's class name.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.SelectableModel;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.EntityTreeNode;

class EnumNode extends NavigatorItem {

    private Enum enumType;

    EnumNode(Enum enumDescriptor, EntityTreeNode<SelectableModel> parent) {
        super(enumDescriptor, parent);
        this.enumType = enumDescriptor;
    }

    public Enum getEnum() {
        return enumType;
    }

    /**
     * Replaces only this local field, not the item already handed to NavigatorItem.
     */
    public void setEnum(Enum enumDescriptor) {
        this.enumType = enumDescriptor;
    }

    @Override
    public String toString() {
        return enumType.getClassName();
    }
}
