// Stand-in for IntelliJ's com.intellij.openapi.roots.ContentEntry (IDE platform, not in
// kotlin-compiler): only getSourceFolders, which the callers use.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public interface ContentEntry {
    @NotNull
    SourceFolder[] getSourceFolders();
}
