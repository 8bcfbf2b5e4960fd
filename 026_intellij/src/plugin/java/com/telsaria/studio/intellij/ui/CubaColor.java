package com.telsaria.studio.intellij.ui;

import com.intellij.ui.JBColor;

import java.awt.Color;

/**
 * The plug-in's status colours (scripts to run, mapping states, changed rows), each with a variant for dark themes.
 */
public class CubaColor {
    public static final Color RED = new JBColor(new Color(0xC7, 0x22, 0x22), new Color(0xFF, 0x64, 0x64));
    public static final Color GREEN = new JBColor(new Color(0x00, 0x80, 0x00), new Color(0x62, 0x97, 0x55));
    public static final Color YELLOW = new JBColor(new Color(0xB0, 0x8D, 0x00), new Color(0xD4, 0xB4, 0x3C));
    public static final Color GRAY = new JBColor(Color.GRAY, new Color(0x80, 0x80, 0x80));
    public static final Color BLACK = new JBColor(Color.BLACK, new Color(0xBB, 0xBB, 0xBB));
}
