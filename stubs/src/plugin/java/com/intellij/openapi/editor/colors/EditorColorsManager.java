// Stand-in for IntelliJ's com.intellij.openapi.editor.colors.EditorColorsManager (not in kotlin-compiler): hands out the global colour scheme.
package com.intellij.openapi.editor.colors;

public abstract class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager() {
        private final EditorColorsScheme scheme = new EditorColorsScheme() {
        };

        @Override
        public EditorColorsScheme getGlobalScheme() {
            return scheme;
        }
    };

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public abstract EditorColorsScheme getGlobalScheme();
}
