/*
 * Locates, writes and reads files through the IDE's virtual file system and plain java.io.
 * saveContent writes text under a folder, creating parent directories as needed, and schedules
 * synchronisation only for newly created files when a project is given. The remaining helpers
 * resolve relative paths, read UTF-8 text and test whether a file lies in project scope.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.diff.util.DiffUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.ProjectScope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaVfsUtil {

    public static @Nullable
    VirtualFile findRelativeFile(@Nullable VirtualFile sourceRoot, @NotNull String packageFQN) {
        // Backslashes become slashes so either separator splits into path elements; dots are not
        // treated as separators.
        String path = packageFQN.replace('\\', '/');

        return VfsUtil.findRelativeFile(sourceRoot, path.split("/"));
    }

    public static File saveContent(@NotNull VirtualFile folder, @NotNull String relativePath, @NotNull String content) {
        return saveContent(folder, relativePath, content, null);
    }

    public static File saveContent(@NotNull VirtualFile folder, @NotNull String relativePath, @NotNull String content, @Nullable Project project) {
        return saveContent(folder, relativePath, content, StandardCharsets.UTF_8, project);
    }

    @SneakyThrows
    public static File saveContent(@NotNull VirtualFile folder, @NotNull String relativePath, @NotNull String content, @NotNull Charset contentCharset, @Nullable Project project) {
        // A read-only folder is first made writable, and the write is refused only if that also
        // fails.
        if (!(folder.isWritable()) && !(DiffUtil.makeWritable(null, folder))) {
            throw new IOException("File is read-only: " + folder.getPresentableName());
        }

        String fixedPath = relativePath.replace('\\', '/');

        File ioFolder = new File(folder.getPath());
        File file = new File(ioFolder, fixedPath);

        // An existing directory at the target path is rejected before any parent directories are
        // created.
        if (file.isDirectory()) {
            throw new IOException("File '" + folder.toString() + "/" + fixedPath + "' is directory");
        }

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // Existence is recorded before writing, because the write itself creates the file and
        // afterwards every file would look existing.
        boolean createFile = !file.exists();

        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), contentCharset)) {
            w.write(content);
        }

        // Synchronisation is scheduled only for files that did not exist before, and only when a
        // project is given.
        if (createFile && project != null) {
            IoFileSynchronizationHelper
                    .getInstance(project)
                    .scheduleSynchronization(file);
        }

        return file;
    }

    public static String readString(VirtualFile file) {
        try {
            // Bytes are always decoded as UTF-8, and a read failure is rethrown unchecked.
            return new String(VfsUtil.loadBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isProjectFile(PsiElement psiElement) {
        return isProjectFile(psiElement.getProject(), psiElement.getOriginalElement().getContainingFile().getVirtualFile());
    }

    public static boolean isProjectFile(Project project, VirtualFile file) {
        return ProjectScope.getProjectScope(project).accept(file);
    }
}
