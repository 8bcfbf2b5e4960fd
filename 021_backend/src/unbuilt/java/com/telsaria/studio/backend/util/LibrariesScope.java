/*
 * A library search scope made of the class and source roots of several libraries at once, named
 * after them. The constructor gathers the roots of each type from every library and passes both
 * arrays to the base scope.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.module.impl.scopes.LibraryScopeBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class LibrariesScope extends LibraryScopeBase {
    private final String displayName;

    public LibrariesScope(@NotNull Project project, @NotNull Collection<Library> libraries) {
        super(project, getAllFiles(libraries, OrderRootType.CLASSES), getAllFiles(libraries, OrderRootType.SOURCES));
        // Names are joined in collection order, so libraries "a" and "b" give "Libraries 'a, b'".
        this.displayName = StreamEx.of(libraries).map(Library::getName)
                .joining(", ", "Libraries '", "'");
    }

    private static VirtualFile[] getAllFiles(Collection<Library> libraries, OrderRootType type) {
        // Every library's roots of the given type are flattened into one array, keeping collection
        // order.
        return StreamEx.of(libraries).flatArray(lib -> lib.getFiles(type)).toArray(VirtualFile.class);
    }

    @NotNull
    @Override
    public String getDisplayName() {
        String name = this.displayName;

        return name;
    }
}
