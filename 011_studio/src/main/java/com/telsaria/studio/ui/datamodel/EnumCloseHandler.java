/*
 * Confirmation callback bound to one enum and the navigator content that lists it. When the dialog
 * closes with a true result, the owner removes that enum; a false result changes nothing.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.ui.common.ConfirmListener;

public class EnumCloseHandler implements ConfirmListener {

    final Enum enumType;
    final DataModelNavigatorContent owner;

    public EnumCloseHandler(DataModelNavigatorContent owner, Enum enumType) {
        this.owner = owner;
        this.enumType = enumType;
    }

    @Override
    public void onClose(boolean result) {
        if (result) {
            owner.removeEnum(enumType);
        }
    }
}
