// Stand-in for IntelliJ's com.intellij.psi.search.FileTypeIndex (IDE platform, not in
// kotlin-compiler): only getFiles. Without the IDE's file-type index, it walks the content roots
// of the project's modules (as FilenameIndex does) and keeps the scope's files of the type (the
// Properties type, which the core does not register, by its extension).
package com.intellij.psi.search;

import com.intellij.lang.properties.PropertiesFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class FileTypeIndex {
    @NotNull
    public static Collection<VirtualFile> getFiles(@NotNull FileType fileType, @NotNull GlobalSearchScope scope) {
        Project project = scope.getProject();
        if (project == null) {
            return Collections.emptyList();
        }
        String extension = fileType instanceof PropertiesFileType ? ((PropertiesFileType) fileType).getDefaultExtension() : null;
        return FilenameIndex.findFiles(project, scope, f -> !f.isDirectory()
                && (fileType.equals(f.getFileType()) || extension != null && extension.equals(f.getExtension())));
    }
}
