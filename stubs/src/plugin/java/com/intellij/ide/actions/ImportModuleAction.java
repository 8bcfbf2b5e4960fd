// Stand-in for IntelliJ's com.intellij.ide.actions.ImportModuleAction (not in kotlin-compiler): the
// IDE's project import. The host has no import wizard: none is created (null, as when the user
// cancels), and a wizard creates no modules.
package com.intellij.ide.actions;

import com.intellij.ide.util.newProjectWizard.AddModuleWizard;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.projectImport.ProjectImportProvider;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportModuleAction {
    @Nullable
    public static AddModuleWizard createImportWizard(@Nullable Project project, @Nullable Component dialogParent,
                                                     @NotNull VirtualFile file, ProjectImportProvider... providers) {
        return null;
    }

    @NotNull
    public static List<Module> createFromWizard(@Nullable Project project, @NotNull AddModuleWizard wizard) {
        return Collections.emptyList();
    }
}
