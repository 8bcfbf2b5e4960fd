// Stand-in for IntelliJ's com.intellij.ui.Gray (not in kotlin-compiler): the shades of grey the code
// names, as plain colours with equal red, green and blue.
package com.intellij.ui;

import java.awt.Color;

public class Gray extends Color {
    public static final Gray _32 = new Gray(32);
    public static final Gray _96 = new Gray(96);
    public static final Gray _120 = new Gray(120);
    public static final Gray _135 = new Gray(135);
    public static final Gray _192 = new Gray(192);
    public static final Gray _240 = new Gray(240);

    private Gray(int level) {
        super(level, level, level);
    }
}
