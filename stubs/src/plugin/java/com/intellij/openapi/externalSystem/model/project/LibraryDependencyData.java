// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.project.LibraryDependencyData (not
// in kotlin-compiler): a module's dependency on a library: the owning module's data and the library's.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;

import org.jetbrains.annotations.NotNull;

public class LibraryDependencyData implements ExternalEntityData {
    private final ModuleData ownerModule;
    private final LibraryData target;

    public LibraryDependencyData(@NotNull ModuleData ownerModule, @NotNull LibraryData target) {
        this.ownerModule = ownerModule;
        this.target = target;
    }

    @NotNull
    @Override
    public ProjectSystemId getOwner() {
        return ownerModule.getOwner();
    }

    @NotNull
    public ModuleData getOwnerModule() {
        return ownerModule;
    }

    /** The library depended on, as the IDE's dependency data names it. */
    @NotNull
    public LibraryData getTarget() {
        return target;
    }

    @NotNull
    public LibraryData getLibraryData() {
        return target;
    }
}
