// Stand-in for IntelliJ's com.intellij.ide.util.projectWizard.ModuleNameLocationSettings (not in
// kotlin-compiler): the module name and content root a settings step holds.
package com.intellij.ide.util.projectWizard;

import org.jetbrains.annotations.NotNull;

public interface ModuleNameLocationSettings {
    @NotNull
    String getModuleName();

    void setModuleName(@NotNull String moduleName);

    @NotNull
    String getModuleContentRoot();

    void setModuleContentRoot(@NotNull String path);
}
