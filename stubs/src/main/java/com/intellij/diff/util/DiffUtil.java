// Stand-in for IntelliJ's com.intellij.diff.util.DiffUtil (IDE platform, not in kotlin-compiler):
// written from the callers, which make a read-only file or folder writable before writing under it.
package com.intellij.diff.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiffUtil {

    public static boolean makeWritable(@Nullable Project project, @NotNull VirtualFile file) {
        if (file.isWritable()) {
            return true;
        }
        try {
            file.setWritable(true);
        } catch (IOException e) {
            return false;
        }
        return file.isWritable();
    }
}
