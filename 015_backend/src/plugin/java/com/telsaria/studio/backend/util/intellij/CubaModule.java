/*
 * Maps each CUBA module kind to a short name and a Gradle module name, and finds the matching IDEA
 * modules of a project. Classifying a module and finding a main module go through
 * CubaModuleManager. getRootModule and getTest scan the project's module list directly.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Constant order matters because CubaModuleManagerImpl.getCubaModule takes the first constant
 * whose isSame matches, and isSame tests containment. A module named "app-web-toolkit" also
 * contains "web", so WEB_TOOLKIT must come before WEB.
 */
public enum CubaModule {
    GLOBAL("global", "globalModule"),
    CORE("core", "coreModule"),
    WEB_TOOLKIT("web-toolkit", "webToolkitModule"),
    WEB_THEMES("web-themes", "webThemesModule"),
    WEB("web", "webModule"),
    GUI("gui", "guiModule"),
    DESKTOP("desktop", "desktopModule"),
    FRONT("front", "frontModule"),
    PORTAL("portal", "portalModule");

    public static final CubaModule[] EMPTY_ARRAY = new CubaModule[0];

    private final String moduleName;
    private final String moduleGradleName;

    CubaModule(String moduleName, String moduleGradleName) {
        this.moduleName = moduleName;
        this.moduleGradleName = moduleGradleName;
    }

    /**
     * Get CUBA module by used {@link Module}
     */
    @Contract("null -> null")
    public static @Nullable CubaModule fromModule(@Nullable Module module){
        if (module == null) return null;
        return CubaModuleManager.getInstance(module.getComponent(Project.class))
                .getCubaModule(module);
    }

    /**
     * Get main module for provided module type in project
     */
    public @Nullable Module getMain(Project project){
        return CubaModuleManager.getInstance(project).getModuleMain(this);
    }

    /**
     * Get test module by provided module type in project
     */
    public @Nullable Module getTest(Project project){
        // With no root module of this kind the result is null. Otherwise it is any child module
        // flagged as a test module, with no fixed choice if several qualify.
        Module module = getRootModule(project);
        return module == null
            ? null
            : StreamEx.of(ModuleManager.getInstance(project).getModules())
                    .filter(child -> CubaModuleUtil.isParentModule( child, module))
                    .filter(com.telsaria.studio.backend.util.intellij.CubaModuleUtilsKt::isTest)
                    .findAny().orElse(null);
    }

    /**
     * Get root module by provided module type in project
     */
    public @Nullable Module getRootModule(Project project){
        ModuleManager mgr = ModuleManager.getInstance(project);
        // Matches on the name suffix, so CORE finds "app-core". The first qualifying module in the
        // manager's order wins.
        return StreamEx.of(mgr.getModules())
                .findFirst(module -> CubaModuleUtil.mayBeCubaModule(module) && module.getName().endsWith(moduleName))
                .orElse(null);
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleGradleName() {
        return moduleGradleName;
    }

    /**
     * Returns true if provided IDEA module matches with current CUBA module
     */
    @Contract("null -> false")
    public boolean isSame(@Nullable Module module){
        if(module == null || !CubaModuleUtil.mayBeCubaModule(module)) return false;
        // The prefix shared by all CUBA modules is stripped first, so with prefix "web-app-" the
        // name "web-app-core" becomes "core" and no longer contains "web".
        String commonPrefix = CubaModuleManager.getInstance(module.getComponent(Project.class)).getCommonModulePrefix();
        String name = StringUtils.removeStart(module.getName(), commonPrefix);
        return name.contains(getModuleName());
    }
}
