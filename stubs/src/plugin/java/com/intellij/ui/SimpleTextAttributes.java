// Stand-in for IntelliJ's com.intellij.ui.SimpleTextAttributes (not in kotlin-compiler): the style of a
// piece of a status text; only the constants and the constructor that the callers name.
package com.intellij.ui;

import java.awt.Color;

public class SimpleTextAttributes {
    public static final int STYLE_PLAIN = 0;

    public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
    public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, new Color(0x2470B3));

    public SimpleTextAttributes(int style, Color fgColor) {
    }
}
