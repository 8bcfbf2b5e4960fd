/*
 * Enumerates the kinds of modules in a CUBA-style project, each pairing a name suffix used to
 * recognise IntelliJ modules with the name used for it in Gradle. Lookups of the main module and
 * the enum value for a given module are delegated to the project's CubaModuleManager service.
 * getRootModule and getTest scan every module of the project directly, and getTest depends on
 * getRootModule to find the parent.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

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

    public static final CubaModule[] EMPTY_ARRAY = {};

    private final String moduleName;
    private final String moduleGradleName;

    CubaModule(String moduleName, String moduleGradleName) {
        this.moduleName = moduleName;
        this.moduleGradleName = moduleGradleName;
    }

    @Contract("null -> null")
    @Nullable
    public static CubaModule fromModule(@Nullable Module module) {
        // The enum value for a module is decided entirely by the manager service of the module's
        // own project.
        return module == null ? null : CubaModuleManager.getInstance(module.getProject()).getCubaModule(module);
    }

    @Nullable
    public Module getMain(Project project) {
        return CubaModuleManager.getInstance(project).getModuleMain(this);
    }

    @Nullable
    public Module getTest(Project project) {
        // The test module is searched for among the children of the root module, so with no root
        // there is no test module.
        Module root = getRootModule(project);
        if (root == null) {
            return null;
        }

        return StreamEx.of(ModuleManager.getInstance(project).getModules())
                .filter(m -> CubaModuleUtil.isParentModule(m, root))
                .filter(CubaModuleUtilsKt::isTest)
                .findAny()
                .orElse(null);
    }

    @Nullable
    public Module getRootModule(Project project) {
        return StreamEx.of(ModuleManager.getInstance(project).getModules())
                .findFirst(m -> CubaModuleUtil.mayBeCubaModule(m) && m.getName().endsWith(moduleName))
                .orElse(null);
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleGradleName() {
        return moduleGradleName;
    }

    @Contract("null -> false")
    public boolean isSame(@Nullable Module module) {
        if (module != null && CubaModuleUtil.mayBeCubaModule(module)) {
            // The project-wide common prefix is stripped first, so with prefix "app-" the module
            // "app-core" is compared as "core".
            String prefix = CubaModuleManager.getInstance(module.getProject()).getCommonModulePrefix();

            String moduleName = StringUtils.removeStart(module.getName(), prefix);

            // A containment test rather than equality, so "app-web-toolkit" becomes "web-toolkit",
            // which contains "web"; both WEB and WEB_TOOLKIT report it as the same.
            return moduleName.contains(getModuleName());
        }

        return false;
    }
}
