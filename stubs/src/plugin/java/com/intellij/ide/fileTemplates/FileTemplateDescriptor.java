// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplateDescriptor (not in kotlin-compiler): names a file template.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;

public class FileTemplateDescriptor {
    private final String myFileName;

    public FileTemplateDescriptor(@NotNull String fileName) {
        myFileName = fileName;
    }

    @NotNull
    public String getFileName() {
        return myFileName;
    }
}
