// Stand-in for IntelliJ's com.intellij.openapi.components.ProjectComponent (IDE platform, not in
// kotlin-compiler): written from the implementors, which override some of these callbacks; the
// host creates the component for a project and calls them.
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;

public interface ProjectComponent {
    default void projectOpened() {
    }

    default void projectClosed() {
    }

    default void initComponent() {
    }

    default void disposeComponent() {
    }

    @NotNull
    default String getComponentName() {
        return getClass().getName();
    }
}
