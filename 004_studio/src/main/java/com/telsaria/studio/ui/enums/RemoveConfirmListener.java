/*
 * Keeps the enum chosen when the remove dialog opened. When the dialog closes, it removes that
 * enum through the navigator only if the user confirmed; a cancel does nothing.
 */
package com.telsaria.studio.ui.enums;

import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.ui.common.ConfirmListener;

class RemoveConfirmListener implements ConfirmListener {
    final Enum enumDefinition;
    final EnumsNavigator navigator;

    RemoveConfirmListener(EnumsNavigator navigator, Enum enumDefinition) {
        this.navigator = navigator;
        this.enumDefinition = enumDefinition;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            navigator.removeEnum(enumDefinition);
        }
    }
}
