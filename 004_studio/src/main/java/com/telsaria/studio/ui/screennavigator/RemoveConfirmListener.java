/*
 * Carries the screen chosen for removal into the confirmation dialog's callback, so the navigator
 * removes it only when the user confirms; cancelling leaves the project untouched.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.common.ConfirmListener;

class RemoveConfirmListener implements ConfirmListener {
    final Screen screen;
    final ScreensNavigator navigator;

    RemoveConfirmListener(ScreensNavigator navigator, Screen screen) {
        this.navigator = navigator;
        this.screen = screen;
    }

    @Override
    public void onClose(boolean ok) {
        if (ok)
            navigator.removeScreen(screen);
    }
}
