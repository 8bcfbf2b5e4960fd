// Stand-in for IntelliJ's com.intellij.ide.util.projectWizard.WizardContext (not in kotlin-compiler):
// what a new-project or import wizard collects: the project (if any), the new project's name, folder,
// JDK and compiler output folder.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WizardContext {
    private final Project project;
    private final Disposable disposable;
    private String projectName;
    private String projectFileDirectory;
    private String compilerOutputDirectory;
    private Sdk projectJdk;

    /**
     * Even with a project, the JDK starts as null in this stub, unlike IntelliJ, which starts it
     * from the project's SDK.
     */
    public WizardContext(@Nullable Project project, @NotNull Disposable parentDisposable) {
        this.project = project;
        this.disposable = parentDisposable;
    }

    @Nullable
    public Project getProject() {
        return project;
    }

    @NotNull
    public Disposable getDisposable() {
        return disposable;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * This gives null until set in this stub, unlike IntelliJ, which falls back to a default
     * folder.
     */
    public String getProjectFileDirectory() {
        return projectFileDirectory;
    }

    public void setProjectFileDirectory(String projectFileDirectory) {
        this.projectFileDirectory = projectFileDirectory;
    }

    public String getCompilerOutputDirectory() {
        return compilerOutputDirectory;
    }

    public void setCompilerOutputDirectory(String compilerOutputDirectory) {
        this.compilerOutputDirectory = compilerOutputDirectory;
    }

    @Nullable
    public Sdk getProjectJdk() {
        return projectJdk;
    }

    public void setProjectJdk(@Nullable Sdk projectJdk) {
        this.projectJdk = projectJdk;
    }
}
