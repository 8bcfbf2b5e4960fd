// Stand-in for IntelliJ's com.intellij.openapi.editor.markup.GutterIconRenderer (not in kotlin-compiler): the side of the gutter a line marker's icon sits on.
package com.intellij.openapi.editor.markup;

public abstract class GutterIconRenderer {
    public enum Alignment {
        LEFT, RIGHT, CENTER
    }
}
