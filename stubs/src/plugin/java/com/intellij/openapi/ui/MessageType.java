// Stand-in for IntelliJ's com.intellij.openapi.ui.MessageType (not in kotlin-compiler): the kind of a
// balloon or popup message (info, warning, error) with the look and feel's icon and a background.
package com.intellij.openapi.ui;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class MessageType {
    public static final MessageType INFO = new MessageType("OptionPane.informationIcon", new Color(0xBAEEBA));
    public static final MessageType WARNING = new MessageType("OptionPane.warningIcon", new Color(0xF9F78E));
    public static final MessageType ERROR = new MessageType("OptionPane.errorIcon", new Color(0xFFCCCC));

    private final String iconKey;
    private final Color popupBackground;

    private MessageType(String iconKey, Color popupBackground) {
        this.iconKey = iconKey;
        this.popupBackground = popupBackground;
    }

    public Icon getDefaultIcon() {
        return UIManager.getIcon(iconKey);
    }

    public Color getPopupBackground() {
        return popupBackground;
    }
}
