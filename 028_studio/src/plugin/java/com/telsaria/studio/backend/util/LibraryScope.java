package com.telsaria.studio.backend.util;

import com.intellij.openapi.module.impl.scopes.LibraryScopeBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Search scope of one library: its class roots and/or its source roots, named after it (the
 * single-library counterpart of LibrariesScope).
 */
public class LibraryScope extends LibraryScopeBase {
    private final String libraryName;

    public LibraryScope(Project project, Library library, boolean includeClasses, boolean includeSources) {
        super(project,
                includeClasses ? library.getFiles(OrderRootType.CLASSES) : VirtualFile.EMPTY_ARRAY,
                includeSources ? library.getFiles(OrderRootType.SOURCES) : VirtualFile.EMPTY_ARRAY);
        libraryName = library.getName();
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return "Library '" + libraryName + "'";
    }
}
