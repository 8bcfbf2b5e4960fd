// Stand-in for IntelliJ's com.intellij.openapi.module.impl.scopes.LibraryScopeBase (IDE platform,
// not in kotlin-compiler): the scope of a set of library class and source roots; written from its
// one subclass, which passes the roots and names itself.
package com.intellij.openapi.module.impl.scopes;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

public abstract class LibraryScopeBase extends GlobalSearchScope {
    private final VirtualFile[] classes;
    private final VirtualFile[] sources;

    public LibraryScopeBase(Project project, VirtualFile[] classes, VirtualFile[] sources) {
        super(project);
        this.classes = classes;
        this.sources = sources;
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
        return isUnderAny(classes, file) || isUnderAny(sources, file);
    }

    private static boolean isUnderAny(VirtualFile[] roots, VirtualFile file) {
        for (VirtualFile root : roots) {
            if (VfsUtilCore.isAncestor(root, file, false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return false;
    }

    @Override
    public boolean isSearchInLibraries() {
        return true;
    }
}
