/*
 * Maps each CubaModule and ModuleType (root, main, test) to an IDE module by finding the first
 * candidate module whose name ends with the CubaModule's name, then, for main and test, narrowing
 * to a module whose content root lies under that one's and whose type is accepted. Main and test
 * lookups fall back to the root module. Search scopes and content directories are built by
 * resolving each requested CubaModule through getModule. The common prefix, the per-module
 * CubaModule and the set of already-logged misses are cached through CachedValuesManager with the
 * module manager as dependency, so they are recomputed when the module set changes.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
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

public class CubaModuleManagerImpl extends UserDataHolderBase implements CubaModuleManager {
    private static final Logger log = Logger.getInstance(CubaModuleManagerImpl.class);

    private final Project project;
    private final ModuleManager moduleManager;

    public CubaModuleManagerImpl(Project project) {
        this.project = project;
        this.moduleManager = ModuleManager.getInstance(project);
    }

    @Nullable
    @Override
    public Module getModuleRoot(CubaModule cubaModule) {
        return getModule(cubaModule, ModuleType.ROOT);
    }

    @NotNull
    @Override
    public Module getGlobalMain() {
        // Fails with a NullPointerException carrying this message only when neither a main nor a
        // root global module can be found, since getModuleMain already falls back to the root.
        return Objects.requireNonNull(
                getModuleMain(CubaModule.GLOBAL),
                "Module Global is required"
        );
    }
    @Nullable
    @Override
    public Module getModuleMain(CubaModule cubaModule) {
        Module moduleMain = getModule(cubaModule, ModuleType.MAIN);
        // Returns null only when the root lookup also finds nothing.
        return moduleMain != null ? moduleMain : getModuleRoot(cubaModule);
    }

    @Nullable
    @Override
    public Module getModuleTest(CubaModule cubaModule) {
        Module moduleTest = getModule(cubaModule, ModuleType.TEST);
        return moduleTest != null ? moduleTest : getModuleRoot(cubaModule);
    }

    @Override
    public Module[] getModules() {
        return moduleManager.getModules();
    }

    @Nullable
    @Override
    public Module getModule(CubaModule cubaModule, ModuleType moduleType) {
        String suffix = cubaModule.getModuleName();
        // Candidates are tested in the manager's order and the first suffix match wins, so a
        // module named for example "shop-core" matches the suffix "core", and so would any other
        // candidate ending the same way.
        Module foundModule = StreamEx.of(moduleManager.getModules())
                .findFirst(m ->
                        CubaModuleUtil.mayBeCubaModule(m)
                                && m.getName().endsWith(suffix)
                )
                .orElse(null);
        if (foundModule == null) {
            // log each missing module only once while the cached set is valid
            boolean newLog = CachedValuesManager.getManager(project).getCachedValue(this,
                    () -> CachedValueProvider.Result.create(new HashSet<String>(), moduleManager)
            ).add(suffix + moduleType);
            if (newLog) {
                log.debug("CUBA module: " + suffix + " with type: " + moduleType + " not found in IDEA modules: " +
                        StreamEx.of(moduleManager.getModules())
                                .map(Module::getName)
                                .joining(", "));
            }
        }
        // Root lookups return the suffix match directly; for main and test the match itself also
        // passes isParentModule, so it can be chosen when its type is accepted, and it is returned
        // anyway when no module passes the filters.
        if (moduleType != ModuleType.ROOT && foundModule != null) {
            return StreamEx.of(moduleManager.getModules())
                    .filter(m -> CubaModuleUtil.isParentModule(m, foundModule))
                    .filter(moduleType::accepts)
                    .filter(x -> {
                        // For WEB, any module whose name contains "themes" is skipped, even when
                        // it lies under the web root and its type is accepted.
                        if (cubaModule == CubaModule.WEB) {
                            return !x.getName().contains("themes");
                        }
                        return true;
                    })
                    .findFirst()
                    .orElse(foundModule);
        } else {
            return foundModule;
        }
    }

    @Override
    public boolean isGlobalModule(Module module) {
        // If fromModule gives null for the root, equals returns false, so unclassified modules are
        // never global.
        return CubaModule.GLOBAL.equals(
                CubaModule.fromModule(getCorrespondingRootModule(module))
        );
    }

    @Override
    public boolean checkModuleType(Module module, CubaModule cubaModuleType) {
        return cubaModuleType.equals(CubaModule.fromModule(module));
    }

    @Override
    public Module getCorrespondingRootModule(Module module) {
        // The module is returned unchanged when it maps to no CubaModule or when that CubaModule
        // has no root module.
        CubaModule cubaModule = CubaModule.fromModule(module);
        if (cubaModule != null) {
            Module moduleRoot = getModuleRoot(cubaModule);
            if (moduleRoot != null) {
                return moduleRoot;
            }
        }
        return module;
    }

    @Nullable
    @Override
    public Module getCorrespondingMainModule(Module module) {
        CubaModule cubaModule = CubaModule.fromModule(module);
        // Modules that map to no CubaModule come back unchanged; classified ones may give null
        // when no main or root module exists.
        if (cubaModule == null) {
            return module;
        }
        return getModuleMain(cubaModule);
    }

    @Nullable
    @Override
    public Module getCorrespondingTestModule(Module module) {
        CubaModule cubaModule = CubaModule.fromModule(module);
        if (cubaModule == null) {
            return module;
        }
        return getModuleTest(cubaModule);
    }

    @Override
    public boolean hasSameParents(Module... modules) {
        // Needs at least one argument, because modules[0] is read before any check. A single
        // module yields true exactly when it has a root; any later module that is unclassified or
        // has a different root makes the result false.
        CubaModule firstCubaModule = CubaModule.fromModule(modules[0]);
        Module parent = firstCubaModule != null ? getModuleRoot(firstCubaModule) : null;
        return parent != null
                && StreamEx.of(modules, 1, modules.length).map(CubaModule::fromModule)
                .allMatch(m -> m != null && parent.equals(getModuleRoot(m)));
    }

    @Override
    public VirtualFile[] getContentRootDirsVirtualFiles(CubaModule cubaModule, ModuleType moduleType) {
        Module module = getModule(cubaModule, moduleType);
        // An unresolved module gives an empty array, not null.
        return module != null ? ModuleRootManager.getInstance(module).getContentRoots() : VirtualFile.EMPTY_ARRAY;
    }

    @Override
    public PsiDirectory[] getContentRootDirs(Module... module) {
        PsiManager psiManager = PsiManager.getInstance(project);
        // Null modules are dropped, each content root is turned into a PSI directory, and roots
        // with no directory are dropped, so the result may be shorter than the number of content
        // roots.
        return StreamEx
                .of(module)
                .nonNull()
                .flatArray(
                        x -> ModuleRootManager.getInstance(x).getContentRoots())
                .map(psiManager::findDirectory)
                .nonNull()
                .toArray(PsiDirectory.class);
    }

    @NotNull
    @Override
    public GlobalSearchScope getModulesScope(@NotNull CubaModule... cubaModules) {
        // Unites the root, main and test scopes; the same module may appear in more than one of
        // them, because main and test lookups can return the root match.
        return GlobalSearchScope.union(new GlobalSearchScope[]{getRootModulesScope(cubaModules),
                getMainModulesScope(cubaModules), getTestModulesScope(cubaModules)});
    }

    @NotNull
    @Override
    public GlobalSearchScope getRootModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(ModuleType.ROOT, cubaModules);
    }

    @NotNull
    @Override
    public GlobalSearchScope getMainModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(ModuleType.MAIN, cubaModules);
    }

    @NotNull
    @Override
    public GlobalSearchScope getTestModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(ModuleType.TEST, cubaModules);
    }

    @NotNull
    @Override
    public GlobalSearchScope getModulesScope(@NotNull ModuleType moduleType, @NotNull CubaModule... cubaModules) {
        GlobalSearchScope[] scopes = StreamEx
                .of(cubaModules)
                .map(m -> getModule(
                        m,
                        moduleType
                ))
                .nonNull()
                .map(GlobalSearchScope::moduleScope)
                .toArray(GlobalSearchScope[]::new);

        // CubaModules that resolve to no module are skipped; if none resolve, the empty scope is
        // returned instead of a union of nothing.
        return scopes.length > 0 ? GlobalSearchScope.union(scopes) : GlobalSearchScope.EMPTY_SCOPE;
    }

    @NotNull
    @Override
    public GlobalSearchScope getModulesRootDirsScope(@NotNull CubaModule... cubaModules) {
        // Each content root directory of each root module becomes a directory scope that includes
        // its subdirectories, so files count by location under the root, not by module membership.
        GlobalSearchScope[] scopes = StreamEx
                .of(cubaModules)
                .map(this::getModuleRoot)
                .nonNull()
                .flatArray(m -> getContentRootDirs(m))
                .map(directory -> GlobalSearchScopes.directoryScope(directory, true))
                .toArray(GlobalSearchScope.class);

        return scopes.length > 0 ? GlobalSearchScope.union(scopes) : GlobalSearchScope.EMPTY_SCOPE;
    }

    @Override
    public String getCommonModulePrefix() {
        // Cached on the project and dropped when the module manager changes, so the character scan
        // below runs once per module set.
        return CachedValuesManager.getManager(project).getCachedValue(project, () -> {
            List<Module> modules = StreamEx.of(Arrays.asList(moduleManager.getModules()))
                    .filter(CubaModuleUtil::mayBeCubaModule)
                    .toList();
            // With zero or one candidate module there is nothing to compare, so the prefix is
            // empty.
            if (modules.size() <= 1) {
                return new CachedValueProvider.Result<>("", moduleManager);
            }

            // Each pass compares character i across all candidates and stops at the first short
            // name or differing character. i is also incremented after that final pass, so the
            // prefix length is i - 1. For "app-core" and "app-web", indexes 0 to 3 match, index 4
            // differs, i ends at 5 and the result is "app-".
            int i = 0;
            boolean brk = false;
            while (!brk) {
                Character afterPrefix = null;
                for (Module module : modules) {
                    String moduleName = module.getName();
                    if (moduleName.length() <= i) {
                        brk = true;
                        break;
                    }
                    if (afterPrefix == null) {
                        afterPrefix = moduleName.charAt(i);
                    } else {
                        if (moduleName.charAt(i) != afterPrefix) {
                            brk = true;
                            break;
                        }
                    }
                }
                i++;
            }
            // The loop runs at least once, so i - 1 is never negative; the prefix is cut from the
            // first candidate's name.
            return CachedValueProvider.Result.create(modules.get(0).getName().substring(0, i - 1), moduleManager);
        });
    }

    @Nullable
    @Override
    public CubaModule getCubaModule(@Nullable Module module) {
        if (module == null) {
            return null;
        }
        // Cached per module; the result is null when the module fails mayBeCubaModule or when no
        // CubaModule constant reports isSame, and the first matching constant in declaration order
        // wins.
        return CachedValuesManager.getManager(project).getCachedValue(module, () -> {
            ModuleManager moduleManager = ModuleManager.getInstance(module.getComponent(Project.class));
            if (!CubaModuleUtil.mayBeCubaModule(module)) {
                return CachedValueProvider.Result.create((CubaModule) null, moduleManager);
            }
            return CachedValueProvider.Result.create(
                    Arrays.stream(CubaModule.values())
                            .filter(cm -> cm.isSame(module))
                            .findFirst()
                            .orElse(null),
                    moduleManager
            );
        });
    }
}
