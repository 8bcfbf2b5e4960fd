// Stand-in for IntelliJ's com.intellij.projectImport.ProjectImportProvider (not in kotlin-compiler): an
// import of a project of some kind: its builder and its wizard steps (none unless the code adds them).
package com.intellij.projectImport;

import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;

import org.jetbrains.annotations.NotNull;

public abstract class ProjectImportProvider {
    protected final ProjectImportBuilder myBuilder;

    protected ProjectImportProvider(@NotNull ProjectImportBuilder builder) {
        myBuilder = builder;
    }

    @NotNull
    public ProjectImportBuilder getBuilder() {
        return myBuilder;
    }

    @NotNull
    public String getName() {
        return myBuilder.getName();
    }

    public ModuleWizardStep[] createSteps(@NotNull WizardContext context) {
        return ModuleWizardStep.EMPTY_ARRAY;
    }
}
