// Stand-in for IntelliJ's com.intellij.openapi.components.ApplicationComponent (not in kotlin-compiler): an application-level component whose callbacks its implementors override.
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;

public interface ApplicationComponent {
    default void initComponent() {
    }

    default void disposeComponent() {
    }

    @NotNull
    default String getComponentName() {
        return getClass().getName();
    }
}
