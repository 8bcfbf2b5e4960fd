// Stand-in for IntelliJ's com.intellij.openapi.module.ModuleComponent (not in kotlin-compiler): a
// component of a module; its life-cycle calls do nothing unless the code overrides them.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public interface ModuleComponent {
    default void initComponent() {
    }

    default void disposeComponent() {
    }

    default void moduleAdded() {
    }

    default void projectOpened() {
    }

    default void projectClosed() {
    }

    @NotNull
    default String getComponentName() {
        return getClass().getName();
    }
}
