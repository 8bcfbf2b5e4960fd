/*
 * Builds an IDE search scope from the class roots of a set of libraries, optionally with their
 * source roots, and labels it with the library names.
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
        // Sources are included by default.
        this(project, libraries, true);
    }

    @SuppressWarnings("WeakerAccess")
    public LibrariesScope(@NotNull Project project, @NotNull Collection<Library> libraries, Boolean includeSources) {
        // includeSources is unboxed, so it must not be null; with false the source part is an
        // empty array.
        super(project, getAllFiles(libraries, OrderRootType.CLASSES),
                includeSources ? getAllFiles(libraries, OrderRootType.SOURCES) : VirtualFile.EMPTY_ARRAY);
        // Two libraries named core and web give Libraries 'core, web'.
        displayName = StreamEx.of(libraries).map(Library::getName).joining(", ", "Libraries '", "'");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return displayName;
    }

    private static VirtualFile[] getAllFiles(Collection<Library> libraries, OrderRootType rootType) {
        // Flattens each library's roots of the given type into one array, in library order.
        return StreamEx.of(libraries)
                .flatArray(library -> library.getFiles(rootType))
                .toArray(VirtualFile.class);
    }
}
