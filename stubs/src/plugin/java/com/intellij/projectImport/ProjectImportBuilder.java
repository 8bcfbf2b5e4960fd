// Stand-in for IntelliJ's com.intellij.projectImport.ProjectImportBuilder (not in kotlin-compiler): the
// builder of an import wizard: its name, icon, the file to import, and the project it creates (the
// host cannot create projects, so none).
package com.intellij.projectImport;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectImportBuilder<T> {
    private String fileToImport;

    @NotNull
    public abstract String getName();

    public abstract Icon getIcon();

    public String getFileToImport() {
        return fileToImport;
    }

    public void setFileToImport(String path) {
        fileToImport = path;
    }

    @Nullable
    public Project createProject(String name, String path) {
        return null;
    }
}
