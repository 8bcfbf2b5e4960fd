// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplate (IDE platform, not in
// kotlin-compiler): a named template text, as FileTemplateManager loads it and FileTemplateUtil fills it.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

public class FileTemplate {
    /** The template property under which the created file's name is given. */
    public static final String ATTRIBUTE_NAME = "NAME";

    private final String name;
    private final String text;

    FileTemplate(@NotNull String name, @NotNull String text) {
        this.name = name;
        this.text = text;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getText() {
        return text;
    }
}
