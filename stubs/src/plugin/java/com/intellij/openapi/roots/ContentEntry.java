// Stand-in for IntelliJ's com.intellij.openapi.roots.ContentEntry (IDE platform, not in
// kotlin-compiler): only getSourceFolders (all, or of a root type), getUrl and getFile, which the
// callers use, and removeSourceFolder, which the host's read-only module model cannot do.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public interface ContentEntry {
    @NotNull
    SourceFolder[] getSourceFolders();

    @NotNull
    String getUrl();

    @Nullable
    VirtualFile getFile();

    @NotNull
    default List<SourceFolder> getSourceFolders(@NotNull JpsModuleSourceRootType<?> type) {
        List<SourceFolder> result = new ArrayList<>();
        for (SourceFolder folder : getSourceFolders()) {
            if (folder.getRootType() == type) {
                result.add(folder);
            }
        }
        return result;
    }

    default void removeSourceFolder(@NotNull SourceFolder sourceFolder) {
        throw new UnsupportedOperationException("The host's module model is read-only");
    }
}
