// Stand-in for IntelliJ's com.intellij.openapi.roots.libraries.LibraryUtil (not in kotlin-compiler):
// the library entry a file belongs to, among the file's order entries in the project file index.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LibraryUtil {
    private LibraryUtil() {
    }

    @Nullable
    public static OrderEntry findLibraryEntry(@NotNull VirtualFile file, @NotNull Project project) {
        ProjectFileIndex index = ProjectFileIndex.getInstance(project);
        if (index == null) {
            return null;
        }
        for (OrderEntry entry : index.getOrderEntriesForFile(file)) {
            if (entry instanceof LibraryOrderEntry) {
                return entry;
            }
        }
        return null;
    }
}
