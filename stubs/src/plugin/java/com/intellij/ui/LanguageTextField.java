// Stand-in for IntelliJ's com.intellij.ui.LanguageTextField (not in kotlin-compiler): an EditorTextField over
// a plain document holding the given text, for a language (one line or several).
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class LanguageTextField extends EditorTextField {
    private final Language language;

    public LanguageTextField(Language language, Project project, @NotNull String value) {
        this(language, project, value, true);
    }

    public LanguageTextField(Language language, Project project, @NotNull String value, boolean oneLineMode) {
        super(new DocumentImpl(value), project, language == null ? null : language.getAssociatedFileType(), false,
                oneLineMode);
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }
}
