// Stand-in for IntelliJ's com.intellij.util.ui.JBImageIcon (not in kotlin-compiler): a plain image icon.
package com.intellij.util.ui;

import java.awt.Image;

import javax.swing.ImageIcon;

public class JBImageIcon extends ImageIcon {
    public JBImageIcon(Image image) {
        super(image);
    }
}
