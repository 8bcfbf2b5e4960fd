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

    /**
     * Finds a file in a virtual file system which is identified by {@code path} relative to {@code file}.
     * <p/>
     * Note that the method first normalizes {@code path} by replacing all occurrences of backslash character by slash character.
     * <p/>
     * If the file is not found, returns {@code null}
     *
     * @param file base folder
     * @param path relative path
     * @return the file/folder found or null if not found
     * @see VfsUtil#findRelativeFile(VirtualFile, String...)
     */
    @Nullable
    public static VirtualFile findRelativeFile(@Nullable VirtualFile file, @NotNull String path) {
        // Both separators are accepted, so "a\\b/c" is looked up as the segments "a", "b", "c".
        return VfsUtil.findRelativeFile(file, path.replace('\\', '/').split("/"));
    }

    /**
     * The project is null here, so nothing is scheduled and the result is always null.
     */
    public static File saveContent(@NotNull VirtualFile folder,
                                   @NotNull String path,
                                   @NotNull String content) {
        return saveContent(folder, path, content, null);
    }

    public static File saveContent(@NotNull VirtualFile folder,
                                   @NotNull String path,
                                   @NotNull String content,
                                   @Nullable Project project) {
        return saveContent(folder, path, content, StandardCharsets.UTF_8, project);
    }

    /**
     * Writes the content to a file under the folder. Returns the file only if it was newly created
     * and scheduled for synchronization with the given project, otherwise {@code null}.
     */
    @SneakyThrows
    public static File saveContent(@NotNull VirtualFile folder,
                                   @NotNull String path,
                                   @NotNull String content,
                                   @NotNull Charset contentCharset,
                                   @Nullable Project project) {
        // A read-only folder first gets a chance to be made writable. The write is refused only if
        // that fails. The IOException is declared away by SneakyThrows.
        if (!folder.isWritable() && !DiffUtil.makeWritable(null, folder)) {
            throw new IOException("File is read-only: " + folder.getPresentableName());
        }

        // The path is normalized the same way as in findRelativeFile, so callers may pass either
        // separator.
        String normalizedPath = path.replace('\\', '/');
        File file = new File(new File(folder.getPath()), normalizedPath);
        if (file.isDirectory()) {
            throw new IOException("File '" + folder.toString() + "/" + normalizedPath + "' is directory");
        }

        // Missing parent folders are created before the file is opened.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // This must be checked before opening the stream, because the stream creates the file and
        // afterwards it would always exist.
        boolean isNewFile = !file.exists();
        // Existing content is replaced entirely. The writer closes even when the write fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), contentCharset)) {
            writer.write(content);
        }

        // Only brand-new files are queued for refresh and VCS. Overwriting an existing file
        // queues nothing.
        if (isNewFile && project != null) {
            IoFileSynchronizationHelper.getInstance(project).scheduleSynchronization(file);
        }

        return file;
    }

    /**
     * Always decodes as UTF-8, whatever the file's own charset. Read errors are rethrown
     * unchecked.
     */
    public static String readString(VirtualFile file) {
        try {
            return new String(VfsUtil.loadBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
