package com.telsaria.studio.intellij.ui.appcomponents;

import javax.swing.JButton;

/**
 * The install button of an add-on's cell. Disabled because the add-on is installed, it reads
 * "Installed" when asked to (showInstalled).
 */
class InstallButton extends JButton {
    private final boolean myShowInstalled;
    private final String myText;

    InstallButton(boolean showInstalled) {
        this(showInstalled, "Install");
    }

    InstallButton(boolean showInstalled, String text) {
        super(text);
        myShowInstalled = showInstalled;
        myText = text;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (myShowInstalled) {
            setText(enabled ? myText : "Installed");
        }
    }
}
