// Stand-in for IntelliJ's com.intellij.openapi.roots.impl.LibraryScopeCache (not in kotlin-compiler):
// the scope of the project's libraries: in the host, every class on the project's class path
// outside the project's own content.
package com.intellij.openapi.roots.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

public class LibraryScopeCache {
    private final Project project;

    private LibraryScopeCache(@NotNull Project project) {
        this.project = project;
    }

    @NotNull
    public static LibraryScopeCache getInstance(@NotNull Project project) {
        return new LibraryScopeCache(project);
    }

    @NotNull
    public GlobalSearchScope getLibrariesOnlyScope() {
        return GlobalSearchScope.allScope(project)
                .intersectWith(GlobalSearchScope.notScope(GlobalSearchScope.projectScope(project)));
    }
}
