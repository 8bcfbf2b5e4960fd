// Stand-in for IntelliJ's com.intellij.psi.codeStyle.JavaCodeStyleSettings (Java plug-in, not in kotlin-compiler): the Java part of a file's code style settings.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.CodeStyle;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class JavaCodeStyleSettings {
    private final CodeStyleSettings myContainer;

    public JavaCodeStyleSettings(@NotNull CodeStyleSettings container) {
        myContainer = container;
    }

    @NotNull
    public static JavaCodeStyleSettings getInstance(@NotNull PsiFile file) {
        return CodeStyle.getSettings(file).getCustomSettings(JavaCodeStyleSettings.class);
    }

    /** The code style settings that hold these. */
    @NotNull
    public CodeStyleSettings getContainer() {
        return myContainer;
    }
}
