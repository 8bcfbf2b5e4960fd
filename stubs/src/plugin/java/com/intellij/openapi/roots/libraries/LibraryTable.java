// Stand-in for IntelliJ's com.intellij.openapi.roots.libraries.LibraryTable (IDE platform, not in
// kotlin-compiler): only getLibraries, which the callers use on the project's table.
package com.intellij.openapi.roots.libraries;

import org.jetbrains.annotations.NotNull;

public interface LibraryTable {
    @NotNull
    Library[] getLibraries();
}
