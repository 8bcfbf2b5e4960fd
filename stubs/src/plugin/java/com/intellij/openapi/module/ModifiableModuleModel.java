// Stand-in for IntelliJ's com.intellij.openapi.module.ModifiableModuleModel (not in kotlin-compiler):
// the project's modules as a model that is changed and then committed.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public interface ModifiableModuleModel {
    @NotNull
    Module[] getModules();

    void commit();
}
