/*
 * Confirmation callback that removes the given enum from the navigator when onClose receives true;
 * on false the enum is left as it is.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.common.CloseCallback;

class EnumCloseListener implements CloseCallback {
    final com.telsaria.studio.common.model.Enum enumType;
    final DataModelNavigatorContent navigator;

    EnumCloseListener(DataModelNavigatorContent navigator, com.telsaria.studio.common.model.Enum enumType) {
        this.navigator = navigator;
        this.enumType = enumType;
    }

    @Override
    public void onClose(boolean doSave) {
        if (doSave)
            navigator.removeEnum(enumType);
    }
}
