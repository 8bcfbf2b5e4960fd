/*
 * Helpers for files under a VirtualFile folder: resolving relative paths written with either
 * separator, writing a string to disk, and reading a file as UTF-8. The saveContent overloads all
 * funnel into the charset version, defaulting to UTF-8 and no project. Writing goes through
 * java.io rather than the virtual file system, so a newly created file is scheduled for
 * synchronization when a project is given.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.diff.util.DiffUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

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

    @Nullable
    public static VirtualFile findRelativeFile(@Nullable VirtualFile base, @NotNull String relPath) {
        return VfsUtil.findRelativeFile(base, relPath.replace('\\', '/').split("/"));
    }

    public static void saveContent(@NotNull VirtualFile folder, @NotNull String path, @NotNull String content) {
        saveContent(folder, path, content, null);
    }

    public static void saveContent(@NotNull VirtualFile folder, @NotNull String path, @NotNull String content,
                                   @Nullable Project project) {
        saveContent(folder, path, content, StandardCharsets.UTF_8, project);
    }

    /**
     * SneakyThrows lets IOException escape without being declared.
     */
    @SneakyThrows
    public static void saveContent(@NotNull VirtualFile folder, @NotNull String path, @NotNull String content,
                                   @NotNull Charset contentCharset, @Nullable Project project) {
        if (!folder.isWritable()) {
            // makeWritable is called with a null project; if it fails, an IOException names the
            // folder.
            if (!DiffUtil.makeWritable(null, folder)) {
                throw new IOException("File is read-only: " + folder.getPresentableName());
            }
        }

        path = path.replace('\\', '/');
        File baseDirectory = new File(folder.getPath());
        // The path is resolved against the folder's local path, so the folder must exist on the
        // local disk.
        File file = new File(baseDirectory, path);
        if (file.isDirectory()) {
            throw new IOException("File '" + folder.toString() + '/' + path + "' is directory");
        }

        // Missing parent directories are created first so FileOutputStream can open the file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // Must be read before writing, because opening the stream creates the file.
        boolean newFile = !file.exists();
        // FileOutputStream replaces any existing content; try-with-resources closes the writer
        // even when write fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), contentCharset)) {
            writer.write(content);
        }

        if (newFile && project != null) {
            IoFileSynchronizationHelper.getInstance(project)
                    .scheduleSynchronization(file);
        }
    }

    public static String readString(VirtualFile vf) {
        try {
            // Bytes are always decoded as UTF-8, whatever the file's own charset; an IOException
            // becomes a RuntimeException.
            return new String(VfsUtil.loadBytes(vf), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
