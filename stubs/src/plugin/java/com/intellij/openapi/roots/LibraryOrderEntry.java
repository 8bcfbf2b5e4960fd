// Stand-in for IntelliJ's com.intellij.openapi.roots.LibraryOrderEntry (IDE platform, not in
// kotlin-compiler): a dependency on a library; the callers read the library and its
// root files of a kind.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LibraryOrderEntry extends OrderEntry {
    @Nullable
    Library getLibrary();

    @NotNull
    default VirtualFile[] getRootFiles(@NotNull OrderRootType type) {
        Library library = getLibrary();
        return library == null ? VirtualFile.EMPTY_ARRAY : library.getFiles(type);
    }
}
