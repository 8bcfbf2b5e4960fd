// Stand-in for IntelliJ's com.intellij.ui.EditorTextFieldProvider (not in kotlin-compiler): makes the
// several-line editor fields the code asks for, with the code's customizations applied to their editor.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class EditorTextFieldProvider {
    private static final EditorTextFieldProvider INSTANCE = new EditorTextFieldProvider();

    public static EditorTextFieldProvider getInstance() {
        return INSTANCE;
    }

    @NotNull
    public EditorTextField getEditorField(@NotNull Language language, @NotNull Project project,
                                          @NotNull Iterable<? extends EditorCustomization> features) {
        LanguageTextField field = new LanguageTextField(language, project, "", false);
        field.addCustomizations(features);
        return field;
    }
}
