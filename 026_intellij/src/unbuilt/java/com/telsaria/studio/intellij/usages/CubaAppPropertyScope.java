/*
 * Decides which files may hold a use of a property defined in a given file. Those are files in
 * that file's module, its dependencies and its dependents, plus files of libraries the module uses
 * directly or through module dependencies. The caller queries the index with globalScope and
 * filters each hit with isInScope. When the file belongs to no module, isInScope is false for
 * every file.
 */
package com.telsaria.studio.intellij.usages;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class CubaAppPropertyScope {
    private final ModuleRootManager moduleRootManager;
    private final Project project;
    private final FileIndexFacade fileIndexFacade;
    private final GlobalSearchScope scopeInProject;
    /**
     * Covers the whole project, libraries included; it is the broad query scope that isInScope
     * narrows afterwards.
     */
    public final GlobalSearchScope globalScope;

    public CubaAppPropertyScope(PsiFile file, Project project) {
        this.project = project;
        this.fileIndexFacade = FileIndexFacade.getInstance(project);

        Module module = ModuleUtilCore.findModuleForPsiElement(file);
        // With no module, both fields stay null and isInScope can only return false.
        if (module == null) {
            scopeInProject = null;
            moduleRootManager = null;
        } else {
            // The union covers modules this one depends on and modules that depend on it.
            scopeInProject = module.getModuleWithDependenciesScope()
                    .uniteWith(module.getModuleWithDependentsScope());
            moduleRootManager = ModuleRootManager.getInstance(module);
        }
        globalScope = GlobalSearchScope.allScope(project);
    }

    public boolean isInScope(VirtualFile file) {
        if (scopeInProject != null) {
            if (scopeInProject.contains(file))
                return true;
        }
        // Library files are checked only after the module test fails. The library is found
        // project-wide and then looked for among this module's order entries.
        if (fileIndexFacade.isInLibrarySource(file) || fileIndexFacade.isInLibraryClasses(file)) {
            OrderEntry libEntry = LibraryUtil.findLibraryEntry(file, project);
            if (libEntry instanceof LibraryOrderEntry) {
                Library library = ((LibraryOrderEntry) libEntry).getLibrary();
                if (moduleRootManager != null) {
                    return usedInModule(library, moduleRootManager, null);
                }
            }
        }
        return false;
    }

    /**
     * Searches module dependencies depth-first. The visited set is created on the first call and
     * shared by all recursive calls, so cycles end. For example, if A depends on B and B on A, and
     * neither lists the library, B's entry back to A is skipped and the result is false.
     */
    private boolean usedInModule(Library library, ModuleRootManager moduleRootManager,
                                 @Nullable Set<Module> visitedModules) {
        OrderEntry[] entries = moduleRootManager.getOrderEntries();

        if (existsLibraryEntry(library, entries))
            return true;

        // no entry found in current module, try in dependencies
        if (visitedModules == null) {
            visitedModules = new HashSet<>();
        }

        visitedModules.add(moduleRootManager.getModule());
        for (OrderEntry entry : entries) {
            if (entry instanceof ModuleOrderEntry) {
                Module module = ((ModuleOrderEntry) entry).getModule();
                // Dependency entries whose module cannot be resolved are skipped.
                if (module == null || visitedModules.contains(module))
                    continue;

                if (usedInModule(library, ModuleRootManager.getInstance(module), visitedModules)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean existsLibraryEntry(Library library, OrderEntry[] entries) {
        for (OrderEntry entry : entries) {
            if (entry instanceof LibraryOrderEntry && library.equals(((LibraryOrderEntry) entry).getLibrary())) {
                return true;
            }
        }
        return false;
    }
}
