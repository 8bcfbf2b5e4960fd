// Stand-in for IntelliJ's com.intellij.ui.scale.ScaleContext (IDE platform, not in kotlin-compiler): the scale an image is drawn at; the host draws at scale 1.
package com.intellij.ui.scale;

import org.jetbrains.annotations.NotNull;

public class ScaleContext {
    @NotNull
    public static ScaleContext create() {
        return new ScaleContext();
    }
}
