/*
 * Close callback of the theme extension confirmation dialog: only a confirmed close makes the
 * owner create the extension for the stored theme name, and a declined one does nothing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.common.CloseListener;

class ThemeExtensionConfirmListener implements CloseListener {

    final String themeName;
    final ProjectNavigatorContent owner;

    ThemeExtensionConfirmListener(ProjectNavigatorContent owner, String themeName) {
        this.owner = owner;
        this.themeName = themeName;
    }

    @Override
    public void onClose(boolean confirm) {
        if (confirm) {
            owner.createThemeExtension(themeName);
        }
    }
}
