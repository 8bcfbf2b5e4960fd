// Stand-in for IntelliJ's com.intellij.codeInsight.template.TextResult (not in kotlin-compiler): a plain text value of a template expression.
package com.intellij.codeInsight.template;

import org.jetbrains.annotations.NotNull;

public class TextResult implements Result {
    private final String text;

    public TextResult(@NotNull String text) {
        this.text = text;
    }

    @NotNull
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
