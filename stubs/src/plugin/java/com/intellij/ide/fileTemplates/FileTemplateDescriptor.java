// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplateDescriptor (not in kotlin-compiler): a file template's name and icon, as a template group lists it.
package com.intellij.ide.fileTemplates;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTemplateDescriptor {
    private final String fileName;
    private final Icon icon;

    public FileTemplateDescriptor(@NotNull String fileName) {
        this(fileName, null);
    }

    public FileTemplateDescriptor(@NotNull String fileName, @Nullable Icon icon) {
        this.fileName = fileName;
        this.icon = icon;
    }

    @NotNull
    public String getFileName() {
        return fileName;
    }

    @NotNull
    public String getDisplayName() {
        return fileName;
    }

    @Nullable
    public Icon getIcon() {
        return icon;
    }
}
