// Stand-in for IntelliJ's com.intellij.util.TextFieldCompletionProvider (not in kotlin-compiler): the
// completion of a text field (a TextCompletionProvider), which the subclasses give by prefix and variants.
package com.intellij.util;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.util.textCompletion.TextCompletionProvider;

import org.jetbrains.annotations.NotNull;

public abstract class TextFieldCompletionProvider implements TextCompletionProvider {
    protected TextFieldCompletionProvider() {
    }

    /** The part of the text before the caret that variants are matched against; by default all of it. */
    @NotNull
    protected String getPrefix(@NotNull String currentTextPrefix) {
        return currentTextPrefix;
    }

    protected abstract void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix,
                                                  @NotNull CompletionResultSet result);
}
