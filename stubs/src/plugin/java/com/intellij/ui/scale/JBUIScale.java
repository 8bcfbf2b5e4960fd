// Stand-in for IntelliJ's com.intellij.ui.scale.JBUIScale (not in kotlin-compiler): sizes stay as given
// (the host does no HiDPI scaling).
package com.intellij.ui.scale;

public class JBUIScale {
    public static int scale(int value) {
        return value;
    }

    public static float scale(float value) {
        return value;
    }
}
