// Stand-in for IntelliJ's com.intellij.ide.util.DirectoryUtil (not in kotlin-compiler): makes the
// directories of a path (on disk, then found through the refreshed local file system) and answers the
// PSI directory of the last one.
package com.intellij.ide.util;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DirectoryUtil {
    private DirectoryUtil() {
    }

    @Nullable
    public static PsiDirectory mkdirs(@NotNull PsiManager manager, @NotNull String path) {
        File dir = new File(path.replace('/', File.separatorChar));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(dir);
        return file == null ? null : manager.findDirectory(file);
    }
}
