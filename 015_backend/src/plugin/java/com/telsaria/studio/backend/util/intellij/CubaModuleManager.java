/*
 * Maps the IDE project's modules onto CUBA module roles (root, main and test) and builds content
 * directories and search scopes from them. Every role lookup goes through getModule. It finds a
 * root module by name suffix, then picks a child of that root that the requested ModuleType
 * accepts. Most lookups read ModuleManager afresh on each call. getCommonModulePrefix and
 * getCubaModule instead cache their results through CachedValuesManager, with the module manager
 * as the dependency.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.util.intellij.CubaModule.GLOBAL;
import static com.telsaria.studio.backend.util.intellij.CubaModuleUtil.isParentModule;
import static com.telsaria.studio.backend.util.intellij.CubaModuleUtil.mayBeCubaModule;
import static com.telsaria.studio.backend.util.intellij.ModuleType.MAIN;
import static com.telsaria.studio.backend.util.intellij.ModuleType.ROOT;
import static com.telsaria.studio.backend.util.intellij.ModuleType.TEST;

/**
 * Held per project and fetched through getInstance from ServiceManager. The project supplies the
 * PsiManager, and the module manager supplies every module list.
 */
public class CubaModuleManager implements ProjectComponent {

    private final Project project;
    private final ModuleManager moduleManager;

    public static final String PREFIX_DELIMITER = "-";

    public CubaModuleManager(Project project, ModuleManager moduleManager) {
        this.project = project;
        this.moduleManager = moduleManager;
    }

    public static CubaModuleManager getInstance(Project p) {
        return ServiceManager.getService(p, CubaModuleManager.class);
    }

    /**
     * Runs the filter over the full module array of the project's instance and returns the matches
     * as a new list.
     */
    public static Collection<? extends Module> getModules(Project p, Predicate<Module> filter) {
        return StreamEx.of(getInstance(p).getModules())
                .filter(filter)
                .toList();
    }

    @Nullable
    public Module getModuleRoot(CubaModule module) {
        return getModule(module, ROOT);
    }

    @NotNull
    public Module getGlobalMain() {
        // Returns the Global main module, or the Global root module when there is no main module.
        // Throws NullPointerException with this message when neither exists.
        return Objects.requireNonNull(getModuleMain(CubaModule.GLOBAL), "Module Global is required");
    }

    /**
     * Called once the project's modules were re-imported. Nothing is cached here (every lookup
     * reads ModuleManager afresh), so there is nothing to reset.
     */
    public void onModuleChange() {
    }

    @Nullable
    public Module getModuleMain(CubaModule module) {
        // The root fallback matters only when getModule returns null, and that happens only when
        // no root module matches at all.
        Module modMain = getModule(module, MAIN);
        return modMain != null ? modMain : getModuleRoot(module);
    }

    @Nullable
    public Module getModuleTest(CubaModule module) {
        Module modTest = getModule(module, TEST);
        return modTest != null ? modTest : getModuleRoot(module);
    }

    public Module[] getModules() {
        return moduleManager.getModules();
    }

    @Nullable
    public Module getModule(CubaModule cubaModule, ModuleType moduleType) {
        String searchedModuleName = cubaModule.getModuleName();
        // Takes the first candidate module, in ModuleManager order, whose name ends with the CUBA
        // module name. For example, a module named "shop-core" would match the name "core".
        Module rootModule = StreamEx.of(moduleManager.getModules())
                .findFirst(module -> mayBeCubaModule(module) && module.getName().endsWith(searchedModuleName))
                .orElse(null);
        // A ROOT request, or a missing root, ends the lookup here. The result may be null.
        if (moduleType == ROOT || rootModule == null) {
            return rootModule;
        } else {
            // Takes the first child of the root that moduleType accepts. For WEB, children whose
            // names contain "themes" are skipped. If no child qualifies, the root is returned, so
            // a found root never yields null.
            return StreamEx.of(moduleManager.getModules())
                    .filter(m -> isParentModule(m, rootModule))
                    .filter(moduleType::accepts)
                    .filter(m -> {
                        if (cubaModule == CubaModule.WEB) {
                            return !m.getName().contains("themes");
                        }
                        return true;
                    })
                    .findFirst()
                    .orElse(rootModule);
        }
    }

    public boolean isGlobalModule(Module module) {
        // Resolves the module to its root first, so the main and test submodules of Global also
        // count as Global.
        return GLOBAL.equals(CubaModule.fromModule(getCorrespondingRootModule(module)));
    }

    public boolean checkModuleType(Module module, CubaModule cubaModule) {
        return cubaModule.equals(CubaModule.fromModule(module));
    }

    /**
     * Returns m itself when it has no CUBA module or when no root module is found for it.
     */
    public Module getCorrespondingRootModule(Module m) {
        CubaModule cubaModule = CubaModule.fromModule(m);
        if (cubaModule != null) {
            Module moduleRoot = getModuleRoot(cubaModule);
            if (moduleRoot!=null){
                return moduleRoot;
            }
        }
        return m;
    }


    @Nullable
    public Module getCorrespondingMainModule(Module m) {
        CubaModule cubaModule = CubaModule.fromModule(m);
        if (cubaModule == null) {
            return m;
        }
        return getModuleMain(cubaModule);
    }

    @Nullable
    public Module getCorrespondingTestModule(Module m) {
        CubaModule cubaModule = CubaModule.fromModule(m);
        // Modules that are not CUBA modules are their own test module.
        if (cubaModule == null) {
            return m;
        }
        return getModuleTest(cubaModule);
    }

    /**
     * Checks all given cuba modules have the same cuba parent module.
     *
     * @param modules modules to check
     * @return true if all given modules belongs to the same cuba parent module or false otherwise
     */
    public boolean hasSameParents(Module... modules) {
        // Needs at least one argument, because modules[0] is read without a length check. The
        // first module's root becomes the anchor, and each later module must resolve to that same
        // root. A single recognised module gives true, since allMatch on an empty stream is true.
        CubaModule first = CubaModule.fromModule(modules[0]);
        Module anchor = first != null ? getModuleRoot(first) : null;
        return anchor != null &&
                StreamEx.of(modules, 1, modules.length)
                        .map(m -> CubaModule.fromModule(m))
                        .allMatch(m -> m != null && anchor.equals(getModuleRoot(m)));
    }

    public VirtualFile[] getContentRootDirsVirtualFiles(CubaModule cubaModule, ModuleType moduleType) {
        final Module module = getModule(cubaModule, moduleType);
        // When the module cannot be resolved, returns the shared empty array instead of null.
        return module != null ? ModuleRootManager.getInstance(module).getContentRoots() : VirtualFile.EMPTY_ARRAY;
    }

    public PsiDirectory[] getContentRootDirs(Module... modules) {
        PsiManager psiManager = PsiManager.getInstance(project);
        // Null modules are skipped, and so are content roots that PsiManager cannot turn into a
        // directory.
        return StreamEx.of(modules)
                .nonNull()
                .flatArray(m -> ModuleRootManager.getInstance(m).getContentRoots())
                .map(psiManager::findDirectory)
                .nonNull()
                .toArray(PsiDirectory.class);
    }

    @NotNull
    public GlobalSearchScope getModulesScope(@NotNull CubaModule... cubaModules) {
        // Unites the root, main and test scopes. Because of the root fallback in getModule, the
        // main or test scope can be the same module as the root scope.
        return GlobalSearchScope.union(new GlobalSearchScope[]{getRootModulesScope(cubaModules), getMainModulesScope(cubaModules), getTestModulesScope(cubaModules)});
    }

    @NotNull
    public GlobalSearchScope getRootModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(ROOT, cubaModules);
    }

    @NotNull
    public GlobalSearchScope getMainModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(MAIN, cubaModules);
    }

    @NotNull
    public GlobalSearchScope getTestModulesScope(@NotNull CubaModule... cubaModules) {
        return getModulesScope(TEST, cubaModules);
    }

    @NotNull
    public GlobalSearchScope getModulesScope(@NotNull ModuleType moduleType, @NotNull CubaModule... cubaModules) {
        // Any CUBA module that does not resolve for this type is dropped. If none resolve,
        // EMPTY_SCOPE is returned.
        GlobalSearchScope[] scopes = StreamEx.of(cubaModules)
                .map(m -> getModule(m, moduleType))
                .nonNull()
                .map(GlobalSearchScope::moduleScope)
                .toArray(GlobalSearchScope[]::new);
        return scopes.length > 0 ? GlobalSearchScope.union(scopes) : GlobalSearchScope.EMPTY_SCOPE;
    }

    public GlobalSearchScope getModulesRootDirsScope(@NotNull CubaModule... cubaModules) {
        // Each content root of each resolved root module becomes a directory scope that includes
        // subdirectories.
        GlobalSearchScope[] scopes = StreamEx.of(cubaModules)
                .map(this::getModuleRoot)
                .nonNull()
                .flatArray(this::getContentRootDirs)
                .map(dir -> GlobalSearchScopes.directoryScope(dir, true))
                .toArray(GlobalSearchScope.class);
        return scopes.length > 0 ? GlobalSearchScope.union(scopes) : GlobalSearchScope.EMPTY_SCOPE;
    }

    public String getCommonModulePrefix() {
        // Cached on the project and recomputed when the module manager changes.
        return CachedValuesManager.getManager(project).getCachedValue(project, () -> {
            List<Module> allCubaModules = StreamEx.of(Arrays.asList(moduleManager.getModules()))
                    .filter(CubaModuleUtil::mayBeCubaModule)
                    .toList();
            // With zero or one candidate module, there are no names to compare, so the prefix is
            // empty.
            if (allCubaModules.size() <= 1) {
                return new Result<>("", moduleManager);
            }
            // advance the index until a name ends or a character differs between module names
            int prefixIndex = 0;
            Character prefixChar;
            boolean prefixFound = false;
            // Each pass checks one index across all names and stops at the first name that is too
            // short or the first character that differs. prefixIndex is incremented even on the
            // pass that stops, which is why the substring below subtracts one.
            while (!prefixFound) {
                prefixChar = null;
                for (Module cubaModule : allCubaModules) {
                    String cubaModuleName = cubaModule.getName();
                    if (cubaModuleName.length() <= prefixIndex) {
                        prefixFound = true;
                        break;
                    }
                    if (prefixChar == null) {
                        prefixChar = cubaModuleName.charAt(prefixIndex);
                    } else if (cubaModuleName.charAt(prefixIndex) != prefixChar) {
                        prefixFound = true;
                        break;
                    }
                }
                prefixIndex++;
            }
            // Example: for "shop-core" and "shop-web", indices 0 to 4 match. At index 5, 'c'
            // differs from 'w', so the pass stops and prefixIndex becomes 6. The substring(0, 5)
            // is then "shop-". For "ab" and "abc", the result is "ab".
            String commonPrefix = allCubaModules.get(0).getName().substring(0, prefixIndex - 1);
            return Result.create(commonPrefix, moduleManager);
        });

    }

    public @Nullable CubaModule getCubaModule(@Nullable Module module) {
        if(module==null) return null;
        // Cached on the module itself, so each module is classified at most once until its module
        // manager changes.
        return CachedValuesManager.getManager(project).getCachedValue(module, () -> {
            ModuleManager manager = ModuleManager.getInstance(module.getComponent(Project.class));

            // A module that fails the candidate check caches null rather than being tested against
            // each CubaModule value.
            if(!CubaModuleUtil.mayBeCubaModule(module)) return Result.create(null, manager);

            // If several CubaModule values match this module, the first one in declaration order
            // wins.
            CubaModule cubaModule = Arrays.stream(CubaModule.values()).filter(c -> c.isSame(module)).findFirst().orElse(null);
            return Result.create(cubaModule, manager);
        });
    }
}
