// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootModificationUtil (not in
// kotlin-compiler): changing a module's excluded folders; the host's module model is read from the
// .iml files and is not written, so the change is logged and not made.
package com.intellij.openapi.roots;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ModuleRootModificationUtil {
    private static final Logger LOG = Logger.getInstance(ModuleRootModificationUtil.class);

    private ModuleRootModificationUtil() {
    }

    public static void updateExcludedFolders(@NotNull Module module, @NotNull VirtualFile contentRoot,
                                             @NotNull Collection<String> urlsToUnExclude,
                                             @NotNull Collection<String> urlsToExclude) {
        LOG.info("Excluded folders of " + module.getName() + " under " + contentRoot.getUrl()
                + " not written by the host: exclude " + urlsToExclude + ", include " + urlsToUnExclude);
    }
}
