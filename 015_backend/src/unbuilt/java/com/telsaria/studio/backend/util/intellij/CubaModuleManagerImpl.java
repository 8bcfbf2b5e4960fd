/*
 * Resolves CUBA module kinds to IDEA modules of one project and builds search scopes over them.
 * getModule is the core: it finds the root module by name suffix, then for MAIN or TEST picks a
 * child of the accepted type, falling back to the root. The main, test and "corresponding"
 * lookups, the scope builders and the content-root helpers build on it, and CubaModule calls back
 * into getCubaModule and getCommonModulePrefix to classify modules. Those two results and a set of
 * already-reported missing modules live in CachedValuesManager caches tied to the module manager.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends UserDataHolderBase so the instance itself can hold the cached set of missing modules.
 */
public class CubaModuleManagerImpl extends UserDataHolderBase implements CubaModuleManager {

    private static final Logger log = Logger.getInstance(CubaModuleManagerImpl.class);

    private final Project project;
	private final ModuleManager moduleManager;

    public CubaModuleManagerImpl(Project project) {
        this.project = project;
        this.moduleManager = ModuleManager.getInstance(project);
    }

    @Override
    public @Nullable Module getModuleRoot(CubaModule module) {
        return getModule(module, ModuleType.ROOT);
    }

    @Override
    public @NotNull Module getGlobalMain() {
        // Callers get a non-null module, or a NullPointerException with this message when the
        // project has no global module.
        return Objects.requireNonNull(getModuleMain(CubaModule.GLOBAL), "Module Global is required");
    }

    @Override
    public @Nullable Module getModuleMain(CubaModule module) {
        Module main = getModule(module, ModuleType.MAIN);
        // Falls back to the root, so a project without separate main submodules still yields a
        // module. The result is null only when no root exists.
        return main != null ? main : getModuleRoot(module);
    }

    @Override
    public @Nullable Module getModuleTest(CubaModule module) {
        Module test = getModule(module, ModuleType.TEST);
        return test != null ? test : getModuleRoot(module);
    }

    @Override
    public Module[] getModules() {
        return moduleManager.getModules();
    }

    @Override
    public @Nullable Module getModule(CubaModule module, ModuleType moduleType) {
		String moduleName = module.getModuleName();
		// Same suffix match as CubaModule.getRootModule: "web" matches "app-web" but not
		// "app-web-themes".
		Module cubaModule = StreamEx.of(moduleManager.getModules())
					.findFirst(m -> CubaModuleUtil.mayBeCubaModule(m) && m.getName().endsWith(moduleName))
					.orElse(null);
		if (cubaModule == null) {
			// remembers missing modules so each one is logged only once
			HashSet<String> notFoundModules = CachedValuesManager.getManager(project).getCachedValue(this,
				() -> CachedValueProvider.Result.create(
					new HashSet<>(),
                    moduleManager, DumbService.getInstance(project).getModificationTracker()));

			// The key joins name and type, so each missing pair is logged once. The set is rebuilt
			// when the module list changes or indexing mode toggles, letting the message appear
			// again.
			if (notFoundModules.add(moduleName + moduleType)) {
				log.debug("CUBA module: " + moduleName + " with type: " + moduleType + " not found in IDEA modules: " + StreamEx.of(moduleManager.getModules()).map(Module::getName).joining(", "));
			}
		}

	    // A missing root ends the search, since children are located through their parent.
	    if (moduleType == ModuleType.ROOT || cubaModule == null) return cubaModule;
            
        // The first child of the requested type is chosen. If none exists the root itself is
        // returned, so MAIN and TEST never give null once the root is found.
        return StreamEx.of(moduleManager.getModules())
                .filter(m -> CubaModuleUtil.isParentModule(m, cubaModule))
                .filter(moduleType::accepts)
                // the web module must not pick up the themes submodule
                .filter(m -> {
                    if (module == CubaModule.WEB) {
                        return !m.getName().contains("themes");
                    } else {
                        return true;
                    }
                })

                .findFirst().orElse(cubaModule);
    }

    @Override
    public boolean isGlobalModule(Module module) {
        // A submodule is first mapped to its root, so a global test or main module also counts as
        // global.
        return CubaModule.GLOBAL.equals(CubaModule.fromModule(getCorrespondingRootModule(module)));
    }

    @Override
    public boolean checkModuleType(Module module, CubaModule cubaModule){
        return cubaModule.equals(CubaModule.fromModule(module));
    }

    @Override
    public Module getCorrespondingRootModule(Module module) {
        // Modules that are not CUBA modules, or whose kind has no root, are returned unchanged.
        CubaModule cubaModule = CubaModule.fromModule(module);
        if(cubaModule != null) {
            Module root = getModuleRoot(cubaModule);
            if(root != null) return root;
        }
        return module;
    }

    @Override
    public @Nullable Module getCorrespondingMainModule(Module module) {
        CubaModule cubaModule = CubaModule.fromModule(module);
        // A non-CUBA module maps to itself. A CUBA module may still map to null when its kind has
        // no root in the project.
        if(cubaModule == null) return module;
        return getModuleMain(cubaModule);
    }

    @Override
    public @Nullable Module getCorrespondingTestModule(Module module) {
        CubaModule cubaModule = CubaModule.fromModule(module);
        return cubaModule != null ? getModuleTest(cubaModule) : module;
    }

    @Override
    public boolean hasSameParents(Module... modules) {
        // Needs at least one module. Every other module must be a CUBA module sharing the first
        // one's root, so a single module yields true exactly when its root exists.
        CubaModule firstCubaModule = CubaModule.fromModule(modules[0]);
        Module rootModule = firstCubaModule != null ? getModuleRoot(firstCubaModule) : null;
        return rootModule != null && StreamEx.of(modules, 1, modules.length)
                .map(CubaModule::fromModule)
                .allMatch(module -> module != null && rootModule.equals(getModuleRoot(module)));
    }

    @Override
    public VirtualFile[] getContentRootDirsVirtualFiles(CubaModule module, ModuleType moduleType) {
		Module cubaModule = getModule(module, moduleType);
		return cubaModule != null ? ModuleRootManager.getInstance(cubaModule).getContentRoots() : VirtualFile.EMPTY_ARRAY;
    }

    @Override
    public PsiDirectory[] getContentRootDirs(Module... modules) {
        PsiManager psiManager = PsiManager.getInstance(project);
        // Null modules and content roots without a PSI directory are skipped.
        return StreamEx.of(modules).nonNull()
                .flatArray(module -> ModuleRootManager.getInstance(module).getContentRoots())
                .map(psiManager::findDirectory).nonNull().toArray(PsiDirectory.class);
    }

    @Override
    public @NotNull GlobalSearchScope getModulesScope(@NotNull CubaModule... cubaModules) {
        // Unions the root, main and test scopes. Since main and test fall back to the root, the
        // parts may overlap.
        return GlobalSearchScope.union(new GlobalSearchScope[]{getRootModulesScope(cubaModules), getMainModulesScope(cubaModules), getTestModulesScope(cubaModules)});
    }

    @Override
    public @NotNull GlobalSearchScope getRootModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(ModuleType.ROOT, cubaModules);
    }

    @Override
    public @NotNull GlobalSearchScope getMainModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(ModuleType.MAIN, cubaModules);
    }

    @Override
    public @NotNull GlobalSearchScope getTestModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(ModuleType.TEST, cubaModules);
    }


    @Override
    public @NotNull GlobalSearchScope getModulesScope(@NotNull ModuleType moduleType, @NotNull CubaModule... cubaModules) {
        GlobalSearchScope[] scopes = StreamEx.of(cubaModules)
                .map(cubaModule -> getModule(cubaModule, moduleType))
                .nonNull()
                .map(GlobalSearchScope::moduleScope)
                .toArray(GlobalSearchScope[]::new);
        // Kinds with no module are dropped, and if none remain the empty scope is returned.
        return scopes.length > 0 ? GlobalSearchScope.union(scopes) : GlobalSearchScope.EMPTY_SCOPE;
    }

    @Override
    public @NotNull GlobalSearchScope getModulesRootDirsScope(@NotNull CubaModule... cubaModules) {
        // Each content root of each root module becomes a directory scope that includes
        // subdirectories.
        GlobalSearchScope[] scopes = StreamEx.of(cubaModules)
                .map(this::getModuleRoot)
                .nonNull()
                .flatArray(module -> getContentRootDirs(module))
                .map(directory -> GlobalSearchScopes.directoryScope(directory, true))
                .toArray(GlobalSearchScope.class);
        return scopes.length > 0 ? GlobalSearchScope.union(scopes) : GlobalSearchScope.EMPTY_SCOPE;
    }

    @Override
    public String getCommonModulePrefix() {
        // Cached per project and recomputed when the module manager changes.
        return CachedValuesManager.getManager(project).getCachedValue(project, () -> {
            List<Module> cubaModules = StreamEx.of(Arrays.asList(moduleManager.getModules()))
                    .filter(CubaModuleUtil::mayBeCubaModule).toList();
            // Scans character positions while all CUBA module names agree. With "app-core" and
            // "app-web", positions 0 to 3 match and position 4 differs, so processedLength ends at
            // 5 and the prefix is "app-".
            int processedLength = 0;
            boolean breakPrefix = cubaModules.size() <= 1;
            while (!breakPrefix) {
                Character commonPrefixChar = null;
                for (Module cubaModule : cubaModules) {
                    String name = cubaModule.getName();
                    if (name.length() <= processedLength) {
                        breakPrefix = true;
                        break;
                    }
                    if (commonPrefixChar == null) {
                        commonPrefixChar = name.charAt(processedLength);
                    } else {
                        if (name.charAt(processedLength) != commonPrefixChar) {
                            breakPrefix = true;
                            break;
                        }
                    }
                }
                processedLength++;
            }
            // processedLength ends one past the stopping position, hence the - 1. With "app" and
            // "app-core", the scan stops at the end of "app" and the prefix is "app". With one or
            // no CUBA module the prefix is "".
            String value = cubaModules.size() <= 1 ? "" : cubaModules.get(0).getName().substring(0, processedLength - 1);
            return CachedValueProvider.Result.create(value, moduleManager);
        });
    }

    @Override
    public @Nullable CubaModule getCubaModule(@Nullable Module module) {
        if(module==null) return null;
        // Cached per module and rebuilt when the module manager changes. A module that is not a
        // CUBA module caches null.
        return CachedValuesManager.getManager(project).getCachedValue(module, () -> {
            ModuleManager manager = ModuleManager.getInstance(module.getProject());

            if(!CubaModuleUtil.mayBeCubaModule(module)) return CachedValueProvider.Result.create(null, manager);

            // The first constant in declaration order wins, which is why CubaModule lists the more
            // specific web kinds before WEB.
            CubaModule cubaModule = Arrays.stream(CubaModule.values()).filter(c -> c.isSame(module)).findFirst().orElse(null);
            return CachedValueProvider.Result.create(cubaModule, manager);
        });
    }
}
