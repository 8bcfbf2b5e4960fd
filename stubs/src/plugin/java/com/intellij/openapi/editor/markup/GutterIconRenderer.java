// Stand-in for IntelliJ's com.intellij.openapi.editor.markup.GutterIconRenderer (not in kotlin-compiler): the icon a line marker shows in the gutter; the callers name its alignment.
package com.intellij.openapi.editor.markup;

public abstract class GutterIconRenderer {
    public enum Alignment {
        LEFT,
        RIGHT,
        CENTER
    }
}
