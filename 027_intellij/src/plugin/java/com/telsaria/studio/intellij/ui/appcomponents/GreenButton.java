package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.ui.JBColor;

import javax.swing.JButton;

/**
 * A button drawn in the marketplace's green: the buttons that install.
 */
public class GreenButton extends JButton {

    public GreenButton(String text) {
        super(text);
        setForeground(new JBColor(0x389E4D, 0x5FB86F));
    }
}
