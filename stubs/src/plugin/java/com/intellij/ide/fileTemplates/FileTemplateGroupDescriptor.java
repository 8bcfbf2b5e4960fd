// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor (not in kotlin-compiler): a named group of file templates.
package com.intellij.ide.fileTemplates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTemplateGroupDescriptor extends FileTemplateDescriptor {
    private final String title;
    private final List<FileTemplateDescriptor> templates = new ArrayList<>();

    public FileTemplateGroupDescriptor(@NotNull String title, @Nullable Icon icon, @NotNull FileTemplateDescriptor... children) {
        super(title, icon);
        this.title = title;
        templates.addAll(Arrays.asList(children));
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    @NotNull
    public FileTemplateDescriptor[] getTemplates() {
        return templates.toArray(new FileTemplateDescriptor[0]);
    }

    public void addTemplate(@NotNull FileTemplateDescriptor descriptor) {
        templates.add(descriptor);
    }
}
