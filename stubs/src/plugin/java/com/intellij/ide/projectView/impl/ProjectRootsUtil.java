// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.ProjectRootsUtil (not in kotlin-compiler): questions about a module's roots, answered from its root manager.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectRootsUtil {
    private ProjectRootsUtil() {
    }

    /** The module's excluded root that is this file, or null when the file is not excluded as a root. */
    public static VirtualFile findExcludeFolder(Module module, VirtualFile file) {
        for (VirtualFile root : ModuleRootManager.getInstance(module).getExcludeRoots()) {
            if (root.equals(file)) {
                return root;
            }
        }
        return null;
    }
}
