package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.ui.JBColor;

import javax.swing.JButton;

/**
 * A button drawn in the marketplace's blue: the sign-in and buy buttons of commercial add-ons.
 */
public class BlueButton extends JButton {

    public BlueButton(String text) {
        super(text);
        setForeground(new JBColor(0x1D64C9, 0x589DF6));
    }

    /**
     * A blue button that reads "Installed" while disabled because the add-on is installed, when
     * asked to (showInstalled).
     */
    public static class WithInstalled extends BlueButton {
        private final boolean myShowInstalled;
        private final String myText;

        public WithInstalled(String text, boolean showInstalled) {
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
}
