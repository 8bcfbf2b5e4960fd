package com.telsaria.studio.ui.entitytree;

import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.ui.common.ConfirmListener;

class EnumCloseListener implements ConfirmListener {
    final EnumType enumType;
    final GridBuilder owner;

    EnumCloseListener(GridBuilder owner, EnumType enumType) {
        this.owner = owner;
        this.enumType = enumType;
    }

    @Override
    public void onClose(boolean delete) {
        // The enum is deleted only on a confirmed answer. False leaves it untouched.
        if (delete) {
            owner.deleteEnum(enumType);
        }
    }
}
