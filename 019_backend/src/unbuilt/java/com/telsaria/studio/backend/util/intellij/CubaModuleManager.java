/*
 * Project-level service interface for locating the modules of a CUBA-style project by CubaModule
 * kind and ModuleType, and for building search scopes over them. Callers obtain the per-project
 * implementation through the static getInstance, which asks IntelliJ's ServiceManager. The static
 * getModules helper is built on that lookup, while every other method is left to the implementing
 * service.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CubaModuleManager {
    static CubaModuleManager getInstance(Project project) {
        // Returns the service instance registered for the given project, so each project has its
        // own manager.
        return ServiceManager.getService(project, CubaModuleManager.class);
    }

    static Collection<? extends Module> getModules(Project project, Predicate<Module> filter) {
        CubaModuleManager manager = getInstance(project);
        // Collects the manager's modules that pass the filter into a new list, keeping the order
        // of getModules().
        return StreamEx.of(manager.getModules()).filter(filter).toList();
    }

    @Nullable Module getModuleRoot(CubaModule cubaModule);

    @NotNull Module getGlobalMain();

    @Nullable Module getModuleMain(CubaModule cubaModule);

    @Nullable Module getModuleTest(CubaModule cubaModule);

    Module[] getModules();

    /**
     * Picks one module of a CubaModule kind by its ModuleType, such as main or test; null when
     * that combination does not exist.
     */
    @Nullable Module getModule(CubaModule cubaModule, ModuleType moduleType);

    boolean isGlobalModule(Module module);

    boolean checkModuleType(Module module, CubaModule cubaModule);

    Module getCorrespondingRootModule(Module module);

    @Nullable Module getCorrespondingMainModule(Module module);

    @Nullable Module getCorrespondingTestModule(Module module);

    boolean hasSameParents(Module... modules);

    VirtualFile[] getContentRootDirsVirtualFiles(CubaModule cubaModule, ModuleType moduleType);

    PsiDirectory[] getContentRootDirs(Module... cubaModule);

    /**
     * The scope methods take any number of module kinds and combine them into one
     * GlobalSearchScope for PSI searches.
     */
    @NotNull GlobalSearchScope getModulesScope(@NotNull CubaModule...cubaModules);

    @NotNull GlobalSearchScope getRootModulesScope(@NotNull CubaModule... cubaModule);

    @NotNull GlobalSearchScope getMainModulesScope(@NotNull CubaModule...cubaModules);

    @NotNull GlobalSearchScope getTestModulesScope(@NotNull CubaModule...cubaModules);

    @NotNull GlobalSearchScope getModulesScope(@NotNull ModuleType moduleType, @NotNull CubaModule...cubaModules);

    @NotNull GlobalSearchScope getModulesRootDirsScope(@NotNull CubaModule...cubaModules);

    /**
     * Shared name prefix of the project's modules, which CubaModule.isSame strips before comparing
     * module names.
     */
    String getCommonModulePrefix();

    /**
     * Maps an IntelliJ module back to its CubaModule kind; the contract says a null module gives
     * null.
     */
    @Contract("null -> null")
    @Nullable CubaModule getCubaModule(@Nullable Module module);
}
