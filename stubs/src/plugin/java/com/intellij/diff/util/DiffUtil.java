// Stand-in for IntelliJ's com.intellij.diff.util.DiffUtil (IDE platform, not in kotlin-compiler):
// written from the callers, which make a read-only file or folder writable before writing under it.
// The host's local files are read through the core's read-only VFS, so the file on disk is asked.
package com.intellij.diff.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffUtil {

    public static boolean makeWritable(@Nullable Project project, @NotNull VirtualFile file) {
        if (file.isWritable()) {
            return true;
        }
        File ioFile = new File(file.getPath());
        return ioFile.canWrite() || ioFile.setWritable(true);
    }
}
