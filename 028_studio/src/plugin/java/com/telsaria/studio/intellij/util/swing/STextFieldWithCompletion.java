/*
 * Builds an IntelliJ completion text field that starts with empty text and keeps its completion
 * provider so callers can get it back later through getProvider.
 */
package com.telsaria.studio.intellij.util.swing;

import com.intellij.openapi.project.Project;
import com.intellij.util.textCompletion.TextCompletionProvider;
import com.intellij.util.textCompletion.TextFieldWithCompletion;

import org.jetbrains.annotations.NotNull;

public class STextFieldWithCompletion extends TextFieldWithCompletion {

    private final TextCompletionProvider provider;

    public STextFieldWithCompletion(@NotNull Project project,
                                    @NotNull TextCompletionProvider completionProvider,
                                    boolean oneLineMode) {
        super(project, completionProvider, "", true, true, false, oneLineMode);
        provider = completionProvider;
    }

    public TextCompletionProvider getProvider() {
        return provider;
    }
}
