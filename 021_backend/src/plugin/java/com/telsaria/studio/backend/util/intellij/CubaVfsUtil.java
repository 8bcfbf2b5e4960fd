package com.telsaria.studio.backend.util.intellij;

import com.intellij.diff.util.DiffUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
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

/**
 * Static helpers that write files under a VirtualFile folder and resolve or test files against a
 * project.
 */
public class CubaVfsUtil {

    @Nullable
    public static VirtualFile findRelativeFile(@Nullable VirtualFile file, @NotNull String path) {
        // Backslashes become slashes before splitting, so "a\b/c" and "a/b/c" both resolve as the
        // segments a, b, c.
        return VfsUtil.findRelativeFile(file, path.replace('\\', '/').split("/"));
    }

    /**
     * Saves the content to file
     *
     * @param folder           Root folder to store the file
     * @param path             Relative path to file
     * @param content          Content to be saved to file
     */
    public static File saveContent(@NotNull VirtualFile folder, @NotNull String path,
                                   @NotNull String content) {
        return saveContent(folder, path, content, null);
    }

    /**
     * Saves the content to file
     *
     * @param folder           Root folder to store the file
     * @param path             Relative path to file
     * @param content          Content to be saved to file
     */
    public static File saveContent(@NotNull VirtualFile folder, @NotNull String path,
                                   @NotNull String content, @Nullable Project project) {
        return saveContent(folder, path, content, StandardCharsets.UTF_8, project);
    }

    /**
     * Saves the content to file
     *
     * @param folder           Root folder to store the file
     * @param path             Relative path to file
     * @param content          Content to be saved to file
     * @param contentCharset   charset to be used for content saving
     */
    @SneakyThrows
    public static File saveContent(@NotNull VirtualFile folder, @NotNull String path,
                                   @NotNull String content, @NotNull Charset contentCharset,
                                   @Nullable Project project) {
        // A read-only folder is first made writable. If that fails, an IOException is raised,
        // which @SneakyThrows lets through undeclared.
        if (!folder.isWritable()) {
            if (!DiffUtil.makeWritable(null, folder)) {
                throw new IOException("File is read-only: " + folder.getPresentableName());
            }
        }

        // The path may use either separator. It is normalized so it joins onto the folder path the
        // same way on every platform.
        path = path.replace('\\', '/');
        File folderFile = new File(folder.getPath());
        File file = new File(folderFile, path);

        // An existing directory at the target path is refused rather than opened as a stream.
        if (file.isDirectory()) {
            throw new IOException("File '" + folder.toString() + "/" + path + "' is directory");
        }

        // Missing parent directories are created so a nested relative path can be written in one
        // call.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // This must be read before writing, because afterwards the file always exists.
        boolean fileCreated = !file.exists();
        // An existing file is truncated and overwritten. The writer is closed even if write
        // throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), contentCharset)) {
            writer.write(content);
        }

        // Synchronization is scheduled only for a newly created file with a project given.
        if (fileCreated && project != null) {
            IoFileSynchronizationHelper helper = IoFileSynchronizationHelper.getInstance(project);
            helper.scheduleSynchronization(file);
        }
        return file;
    }


    public static String readString(VirtualFile file) {
        try {
            // Bytes are always decoded as UTF-8, whatever encoding the file has. IOException is
            // rethrown unchecked.
            return new String(VfsUtil.loadBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isProjectFile(PsiElement element) {
        // The original element's containing file is tested, not the element's own copy.
        return isProjectFile(element.getProject(), element.getOriginalElement().getContainingFile().getVirtualFile());
    }

    public static boolean isProjectFile(Project project, VirtualFile file) {
        GlobalSearchScope projectScope = ProjectScope.getProjectScope(project);
        return projectScope.accept(file);
    }

}
