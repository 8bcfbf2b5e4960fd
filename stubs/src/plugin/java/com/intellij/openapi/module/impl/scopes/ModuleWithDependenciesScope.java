// Stand-in for IntelliJ's com.intellij.openapi.module.impl.scopes.ModuleWithDependenciesScope (IDE
// platform, not in kotlin-compiler): a module's scope; the callers only read its roots.
package com.intellij.openapi.module.impl.scopes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class ModuleWithDependenciesScope extends GlobalSearchScope {
    protected ModuleWithDependenciesScope(@NotNull Project project) {
        super(project);
    }

    @NotNull
    public abstract Collection<VirtualFile> getRoots();
}
