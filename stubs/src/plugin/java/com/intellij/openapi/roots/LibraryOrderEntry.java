// Stand-in for IntelliJ's com.intellij.openapi.roots.LibraryOrderEntry (IDE platform, not in
// kotlin-compiler): a dependency on a library; the callers only read the library.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;

import org.jetbrains.annotations.Nullable;

public interface LibraryOrderEntry extends OrderEntry {
    @Nullable
    Library getLibrary();
}
