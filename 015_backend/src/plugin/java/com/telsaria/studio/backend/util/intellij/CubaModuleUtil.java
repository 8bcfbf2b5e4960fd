/*
 * Static helpers over IntelliJ module roots: ordering modules by the size of their transitive
 * dependency set, picking a module's first content root or first non-generated Java source folder,
 * testing whether one module's first content entry lies under another's, and deciding whether a
 * module is a candidate CUBA module. Both dependency walks recurse through
 * ModuleRootManager.getDependencies with a set of modules already seen, so cycles and shared
 * dependencies end the recursion. No state is kept between calls.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ContentFolder;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;

public class CubaModuleUtil {
    private CubaModuleUtil() {
    }

    /**
     * A module that depends on the other, directly or transitively, sorts first: modules are
     * ordered by how many modules they depend on, most first, then by name.
     */
    public static final Comparator<Module> MODULES_BY_DEPENDENCY_COMPARATOR = (o1, o2) -> {
        // The arguments are swapped so larger counts come first: if A reaches 3 modules and B
        // reaches 1, compare(1, 3) is -1 and A sorts before B. The full closure is recomputed for
        // both modules on every comparison.
        int byDepth = Integer.compare(countDeepDependencies(o2), countDeepDependencies(o1));
        if (byDepth != 0) {
            return byDepth;
        }
        // Equal counts fall back to name order, so the sort result does not depend on input order.
        return o1.getName().compareTo(o2.getName());
    };

    /**
     * Counts distinct modules reachable through dependencies. The module itself is included only
     * when a cycle leads back to it.
     */
    private static int countDeepDependencies(Module module) {
        Set<Module> result = new HashSet<>();
        collectDeepDependencies(module, result);
        return result.size();
    }

    private static void collectDeepDependencies(Module module, Set<Module> result) {
        for (Module dependency : ModuleRootManager.getInstance(module).getDependencies()) {
            // add returns false for a module already collected, which stops recursion on cycles
            // and counts a diamond-shared dependency once.
            if (result.add(dependency)) {
                collectDeepDependencies(dependency, result);
            }
        }
    }

    @Nullable
    public static VirtualFile getContentRoot(@Nullable Module module) {
        // Returns null for a null module or one with no content roots; otherwise the first root in
        // ModuleRootManager's order.
        if (module == null)
            return null;
        VirtualFile[] roots = ModuleRootManager.getInstance(module).getContentRoots();
        if (roots.length == 0) {
            return null;
        } else {
            return roots[0];
        }
    }

    @Nullable
    public static VirtualFile getSourcesRoot(@Nullable Module module) {
        if (module == null)
            return null;

        // Flattens source folders across all content entries and keeps those whose root type class
        // name ends in "SourceRootType". It then drops folders with no Java source properties or
        // ones marked as generated, and returns the first remaining folder's file, or null.
        return StreamEx.of(ModuleRootManager.getInstance(module).getContentEntries())
                .flatArray(ContentEntry::getSourceFolders)
                .filter(sourceFolder ->
                        sourceFolder.getRootType().getClass().getName().endsWith("SourceRootType"))
                .filter(sourceFolder -> {
                    JavaSourceRootProperties properties =
                            sourceFolder.getJpsElement().getProperties(JavaModuleSourceRootTypes.SOURCES);
                    // A folder whose properties lookup for the SOURCES type yields null is
                    // excluded along with generated-source folders.
                    return properties != null && !properties.isForGeneratedSources();
                })
                .map(ContentFolder::getFile)
                .findFirst()
                .orElse(null);
    }

    /**
     * Only the first content entry of each module is compared, so extra roots are ignored. Equal
     * paths also return true, meaning a module counts as its own parent.
     */
    public static boolean isParentModule(@NotNull Module module, @NotNull Module maybeParent) {
        ContentEntry[] parentEntries = ModuleRootManager.getInstance(maybeParent).getContentEntries();
        ContentEntry[] moduleEntries = ModuleRootManager.getInstance(module).getContentEntries();

        if (parentEntries.length == 0 || moduleEntries.length == 0) {
            return false;
        }

        Path parentPath = StreamEx.of(parentEntries)
                .map(ContentEntry::getUrl)
                .map(url -> StringUtils.removeStart(url, "file://"))
                .map(Paths::get)
                .findFirst()
                .orElse(null);

        Path modulePath = StreamEx.of(moduleEntries)
                .map(ContentEntry::getUrl)
                .map(url -> StringUtils.removeStart(url, "file://"))
                .map(Paths::get)
                .findFirst()
                .orElse(null);

        if (parentPath == null || modulePath == null) {
            return false;
        }

        // Path.startsWith compares whole name elements, so /a/bc is not under /a/b.
        return modulePath.startsWith(parentPath);
    }

    public static boolean mayBeCubaModule(@NotNull Module module) {
        // A module named exactly like its project is rejected first.
        if (module.getName().equals(module.getComponent(Project.class).getName()))
            return false;
        // The guessed project directory may be null; the loop then skips the check, and any module
        // with content entries passes.
        VirtualFile root = ProjectUtil.guessProjectDir(module.getComponent(Project.class));

        ContentEntry[] entries = ModuleRootManager.getInstance(module).getContentEntries();
        if (entries.length == 0)
            return false;
        for (ContentEntry entry : entries) {
            // A module with any content entry at the project directory itself is rejected.
            if (root != null && root.equals(entry.getFile()))
                return false;
        }
        return true;
    }

    @Nullable
    public static CubaModule getCubaModule(Project project, VirtualFile f) {
        // The module is null when the file belongs to no module; it is passed on unchanged.
        Module module = FileIndexFacade.getInstance(project).getModuleForFile(f);
        return CubaModuleManager.getInstance(project).getCubaModule(module);
    }

    public static boolean deepDependsOn(Module source, Module target) {
        return deepDependsOn(source, target, new HashSet<>());
    }

    private static boolean deepDependsOn(Module source, Module target, Set<Module> visited) {
        // Each module is explored once per query; a revisit adds nothing and returns false, which
        // also ends cycles.
        if (!visited.add(source)) {
            return false;
        }
        ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(source);
        // Checks for a direct dependency first, then recurses into each dependency until one
        // reports a match.
        if (moduleRootManager.isDependsOn(target)) {
            return true;
        }
        return Arrays.stream(moduleRootManager.getDependencies()).anyMatch(module -> deepDependsOn(module, target, visited));
    }
}
