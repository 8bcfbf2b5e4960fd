package com.telsaria.studio.intellij.ui.appcomponents;

import javax.swing.JButton;

/**
 * The update button of an installed add-on's list cell.
 */
class UpdateButton extends JButton {

    UpdateButton() {
        super("Update");
    }
}
