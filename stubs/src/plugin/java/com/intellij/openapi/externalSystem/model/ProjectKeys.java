// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.model.ProjectKeys (not in
// kotlin-compiler): the keys of the project data the code reads, in their import order.
package com.intellij.openapi.externalSystem.model;

import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;

import org.jetbrains.annotations.NotNull;

public class ProjectKeys {
    @NotNull
    public static final Key<ProjectData> PROJECT = Key.create(ProjectData.class, 50);
    @NotNull
    public static final Key<ModuleData> MODULE = Key.create(ModuleData.class, 70);
    @NotNull
    public static final Key<LibraryDependencyData> LIBRARY_DEPENDENCY = Key.create(LibraryDependencyData.class, 110);
    @NotNull
    public static final Key<Object> TASK = new Key<>("com.intellij.openapi.externalSystem.model.task.TaskData", 250);

    private ProjectKeys() {
    }
}
