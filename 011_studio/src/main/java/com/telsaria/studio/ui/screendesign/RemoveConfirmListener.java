/*
 * Confirm-dialog callback that asks its owning navigator to remove one screen, but only when the
 * user confirms; a cancelled dialog changes nothing.
 */
package com.telsaria.studio.ui.screendesign;

import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.common.ConfirmListener;

public class RemoveConfirmListener implements ConfirmListener {
    final Screen screen;
    final GenericUiNavigatorContent owner;

    public RemoveConfirmListener(GenericUiNavigatorContent owner, Screen screen) {
        this.owner = owner;
        this.screen = screen;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed) {
            owner.removeScreen(screen);
        }
    }
}
