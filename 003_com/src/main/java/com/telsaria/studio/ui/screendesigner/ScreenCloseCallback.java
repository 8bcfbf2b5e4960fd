/*
 * Callback for the screen removal confirmation: when the dialog closes with save set, the owning
 * navigator removes the screen; otherwise nothing changes.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.common.CloseCallback;

class ScreenCloseCallback implements CloseCallback {
        final Screen screen;
        final GenericUiNavigatorContent owner;

        ScreenCloseCallback(GenericUiNavigatorContent owner, Screen screen) {
            this.owner = owner;
            this.screen = screen;
        }

        @Override
        public void onClose(boolean save) {
            if (save) {
                owner.removeScreen(screen);
            }
        }
    }
