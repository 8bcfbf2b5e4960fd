// Stand-in for IntelliJ's com.intellij.psi.codeStyle.CommonCodeStyleSettings (not in kotlin-compiler): the code style options shared by languages that the callers set (blank lines around fields).
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

import org.jetbrains.annotations.NotNull;

public class CommonCodeStyleSettings {
    private final Language myLanguage;

    public int BLANK_LINES_AROUND_FIELD = 0;

    public CommonCodeStyleSettings(@NotNull Language language) {
        myLanguage = language;
    }

    @NotNull
    public Language getLanguage() {
        return myLanguage;
    }
}
