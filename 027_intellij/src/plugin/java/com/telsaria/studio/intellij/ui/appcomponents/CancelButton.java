package com.telsaria.studio.intellij.ui.appcomponents;

import javax.swing.JButton;

/**
 * The button that cancels a pending install, update or uninstall in a list cell.
 */
class CancelButton extends JButton {

    CancelButton() {
        super("Cancel");
    }
}
