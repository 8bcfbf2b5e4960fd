// Stand-in for IntelliJ's com.intellij.openapi.roots.libraries.LibraryTablesRegistrar (IDE
// platform, not in kotlin-compiler): only getInstance and the project's library table. The
// instance is the host application's service.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class LibraryTablesRegistrar {
    public static LibraryTablesRegistrar getInstance() {
        return ServiceManager.getService(LibraryTablesRegistrar.class);
    }

    @NotNull
    public abstract LibraryTable getLibraryTable(@NotNull Project project);
}
