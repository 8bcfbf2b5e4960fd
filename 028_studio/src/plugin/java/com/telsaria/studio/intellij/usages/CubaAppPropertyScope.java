/*
 * Decides whether a virtual file is visible from the module that owns a given PSI file. The
 * constructor resolves that module once and stores two things: the union of the module's
 * dependencies scope and dependents scope, and the module's root manager. isInScope first tests
 * that union. For files inside library sources or classes, it then finds the owning library entry
 * and walks the module's order entries, recursing through module dependencies, to see whether any
 * of them lists that library. When the PSI file belongs to no module, both stored fields stay null
 * and isInScope returns false for every file.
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
    public final GlobalSearchScope globalScope;

    public CubaAppPropertyScope(PsiFile file, Project project) {
        this.project = project;
        this.fileIndexFacade = FileIndexFacade.getInstance(project);
        Module module = ModuleUtilCore.findModuleForPsiElement(file);
        // A file outside any module leaves the scope and root manager null; isInScope then skips
        // both checks and answers false.
        if (module == null) {
            scopeInProject = null;
            moduleRootManager = null;
        } else {
            // The union counts files the module can see and files of modules that depend on it, so
            // either direction of the dependency graph puts a file in scope.
            scopeInProject = module.getModuleWithDependenciesScope()
                    .uniteWith(module.getModuleWithDependentsScope());
            moduleRootManager = ModuleRootManager.getInstance(module);
        }

        // Covers the whole project and its libraries; it is exposed for callers and is not
        // consulted by isInScope.
        this.globalScope = GlobalSearchScope.allScope(project);
    }

    public boolean isInScope(VirtualFile file) {
        if (this.scopeInProject != null && this.scopeInProject.contains(file)) {
            return true;
        }

        // The library check runs only after the module scope misses. findLibraryEntry yields a
        // single entry, so only that one library is tested against the module graph.
        if (this.fileIndexFacade.isInLibrarySource(file) || this.fileIndexFacade.isInLibraryClasses(file)) {
            OrderEntry entry = LibraryUtil.findLibraryEntry(file, this.project);
            if (entry instanceof LibraryOrderEntry) {
                Library library = ((LibraryOrderEntry) entry).getLibrary();

                if (this.moduleRootManager != null && usedInModule(library, this.moduleRootManager, null)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Depth-first search for the library through module dependencies. The top-level call passes
     * null and gets a fresh set, which is then shared down the recursion. Example: module A
     * depends on B, and B depends on C, which lists library L. A's own entries miss, so B is
     * visited, then C, where the entry is found and true propagates back up.
     */
    private boolean usedInModule(Library library, ModuleRootManager moduleRootManager, @Nullable Set<Module> processedModules) {
        OrderEntry[] orderEntries = moduleRootManager.getOrderEntries();
        if (existsLibraryEntry(library, orderEntries)) {
            return true;
        }

        if (processedModules == null) {
            processedModules = new HashSet<>();
        }

        // The module is marked before its dependencies are visited, so a cycle such as A -> B -> A
        // stops instead of recursing forever.
        processedModules.add(moduleRootManager.getModule());

        for (OrderEntry orderEntry : orderEntries) {
            if (orderEntry instanceof ModuleOrderEntry) {
                Module module = ((ModuleOrderEntry) orderEntry).getModule();
                if (module != null && !processedModules.contains(module)) {
                    if (usedInModule(library, ModuleRootManager.getInstance(module), processedModules)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Matches by Library equality against library entries only; module and SDK entries are
     * ignored.
     */
    private boolean existsLibraryEntry(Library library, OrderEntry[] orderEntries) {
        for (OrderEntry orderEntry : orderEntries) {
            if ((orderEntry instanceof LibraryOrderEntry) &&
                    library.equals(((LibraryOrderEntry) orderEntry).getLibrary())) {
                return true;
            }
        }

        return false;
    }
}
