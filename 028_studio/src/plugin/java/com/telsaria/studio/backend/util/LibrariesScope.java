/*
 * Builds a search scope over the class roots of several libraries, and optionally their source
 * roots, and labels it with the library names. Both constructors gather roots through getAllFiles
 * before handing them to the base scope, then join the library names for getDisplayName.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.module.impl.scopes.LibraryScopeBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class LibrariesScope extends LibraryScopeBase {
    private final String libraryNames;

    public LibrariesScope(Project project, Collection<Library> libraries) {
        // This form always includes source roots alongside class roots.
        super(project, getAllFiles(libraries, OrderRootType.CLASSES), getAllFiles(libraries, OrderRootType.SOURCES));
        libraryNames = libraries.stream().map(Library::getName).collect(Collectors.joining(", "));
    }

    /**
     * Source roots are left out unless includeSources is true.
     */
    public LibrariesScope(Project project, Collection<Library> libraries, Boolean includeSources) {
        // includeSources must not be null, because unboxing a null Boolean throws
        // NullPointerException.
        super(project, getAllFiles(libraries, OrderRootType.CLASSES),
                includeSources ? getAllFiles(libraries, OrderRootType.SOURCES) : VirtualFile.EMPTY_ARRAY);
        libraryNames = libraries.stream().map(Library::getName).collect(Collectors.joining(", "));
    }

    @Override
    @NotNull
    public String getDisplayName() {
        // With libraries named a and b the label reads Libraries 'a, b'; an empty collection gives
        // Libraries ''.
        final String res = "Libraries '" + libraryNames +"\'";
        if (res == null) {
            reportNullArgument(0);
        }

        return res;
    }

    /**
     * Concatenates the roots of the given type in library iteration order. Repeated roots are
     * kept, and an empty collection yields an empty array.
     */
    private static VirtualFile[] getAllFiles(Collection<Library> libraries, OrderRootType orderRootType) {
        List<VirtualFile> allFiles = new ArrayList<>();
        for (Library library : libraries) {
            allFiles.addAll(Arrays.asList(library.getFiles(orderRootType)));
        }
        return allFiles.toArray(new VirtualFile[allFiles.size()]);
    }

    @SuppressWarnings("ALL")
    private static void reportNullArgument(int index) {
        Object[] parts = new Object[3];
        parts[0] = "@NotNull method %s.%s must not return null";
        parts[1] = "com/telsaria/studio/backend/util/LibrariesScope";
        parts[2] = "getDisplayName";
        throw new IllegalStateException(String.format((String)parts[0], parts[1], parts[2]));
    }
}
