/*
 * Answers a delete confirmation for one enum, removing it through the owner only when the dialog
 * closes with delete set to true.
 */
package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;

class EnumCloseListener implements ConfirmListener {
    /**
     * The model's Enum is fully qualified so it does not clash with java.lang.Enum.
     */
    final com.telsaria.studio.common.model.Enum enumType;
    final DataModelNavigatorContent owner;

    EnumCloseListener(DataModelNavigatorContent owner, com.telsaria.studio.common.model.Enum enumType) {
        this.owner = owner;
        this.enumType = enumType;
    }

    @Override
    public void onClose(boolean delete) {
        if (delete) {
            owner.removeEnum(enumType);
        }
    }
}
