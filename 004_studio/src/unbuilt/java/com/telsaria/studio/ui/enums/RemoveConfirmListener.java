package com.telsaria.studio.ui.enums;

import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.ui.common.CloseListener;

/**
 * Holds the enum chosen when the dialog opened, not the selection at close. Cancelling does
 * nothing, and removeEnum may still refuse.
 */
class RemoveConfirmListener implements CloseListener {
    final EnumDefinition enumDefinition;
    final EnumsNavigator navigator;

    RemoveConfirmListener(EnumsNavigator navigator, EnumDefinition enumDefinition) {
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
