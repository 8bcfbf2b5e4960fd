// Stand-in for IntelliJ's com.intellij.ui.scale.ScaleContext (not in kotlin-compiler): the scale an icon
// is painted at; always 1 here (no HiDPI scaling).
package com.intellij.ui.scale;

public class ScaleContext {
    public static ScaleContext create() {
        return new ScaleContext();
    }
}
