/*
 * Static helpers that read module content entries: the first content root, the first non-generated
 * Java source folder, a parent test by path prefix, and a filter that rejects the project-named
 * module and modules rooted at the project directory. They also resolve a file's CubaModule
 * through the project's CubaModuleManager and order or test modules by their transitive
 * dependencies.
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

    @Nullable
    public static VirtualFile getContentRoot(@Nullable Module module) {
        if (module == null) {
            return null;
        }

        VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();
        if (contentRoots.length == 0) {
            return null;
        }
        // Only the first content root is returned; the others are ignored.
        return contentRoots[0];
    }

    @Nullable
    public static VirtualFile getSourcesRoot(@Nullable Module module) {
        if (module == null) {
            return null;
        }

        return StreamEx.of(ModuleRootManager.getInstance(module).getContentEntries())
                .flatArray(ContentEntry::getSourceFolders)
                .filter(f -> f.getRootType().getClass().getName().endsWith("SourceRootType"))
                .filter(f -> {
                    JavaSourceRootProperties properties = f.getJpsElement().getProperties(JavaModuleSourceRootTypes.SOURCES);
                    return properties != null && !properties.isForGeneratedSources();
                })
                .map(ContentFolder::getFile)
                .findFirst()
                .orElse(null);
    }

    public static boolean isParentModule(@NotNull Module module, @NotNull Module maybeParent) {
        ContentEntry[] maybeParentEntries = ModuleRootManager.getInstance(maybeParent).getContentEntries();
        ContentEntry[] moduleEntries = ModuleRootManager.getInstance(module).getContentEntries();

        if (maybeParentEntries.length == 0
                || moduleEntries.length == 0) {
            return false;
        }

        Path maybeParentPath = StreamEx
                .of(maybeParentEntries)
                .map(ContentEntry::getUrl)
                .map(s -> StringUtils.removeStart(s, "file://"))
                .map(Paths::get)
                .findFirst()
                .orElse(null);

        Path modulePath = StreamEx
                .of(moduleEntries)
                .map(ContentEntry::getUrl)
                .map(s -> StringUtils.removeStart(s, "file://"))
                .map(Paths::get)
                .findFirst()
                .orElse(null);

        if (maybeParentPath != null && modulePath != null) {
            // Path.startsWith compares whole name elements, so "/p/app/core" lies under "/p/app"
            // but "/p/app-core" does not, and a module with the same path counts as its own
            // parent.
            return modulePath.startsWith(maybeParentPath);
        }
        return false;
    }

    public static boolean mayBeCubaModule(@NotNull Module module) {
        if (module.getName().equals(module.getProject().getName())) {
            return false;
        }
        // When the project directory cannot be guessed, only the name check and the empty-entry
        // check can reject the module.
        final VirtualFile baseDir = ProjectUtil.guessProjectDir(module.getProject());
        final ContentEntry[] contentEntries = ModuleRootManager.getInstance(module).getContentEntries();
        if (contentEntries.length == 0) return false;
        for (ContentEntry contentEntry : contentEntries) {
            if (baseDir != null && baseDir.equals(contentEntry.getFile())) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public static CubaModule getCubaModule(Project project, VirtualFile file) {
        // A file outside every module gives a null module, which getCubaModule turns into null.
        Module module = FileIndexFacade.getInstance(project).getModuleForFile(file);
        return CubaModuleManager.getInstance(project).getCubaModule(module);
    }

    /**
     * Sorts a module before the modules it depends on, directly or through others. Modules are
     * ordered by how many modules they depend on, most first, then by name.
     */
    public static final Comparator<Module> MODULES_BY_DEPENDENCY_COMPARATOR = (m1, m2) -> {
        // The arguments are swapped to sort in descending order: if m1 reaches 3 modules and m2
        // reaches 1, compare(1, 3) is -1 and m1 sorts first. Both counts are recomputed on every
        // comparison.
        int byDepth = Integer.compare(countDeepDependencies(m2), countDeepDependencies(m1));
        if (byDepth != 0) {
            return byDepth;
        }
        return m1.getName().compareTo(m2.getName());
    };

    private static int countDeepDependencies(Module module) {
        Set<Module> result = new HashSet<>();
        collectDeepDependencies(module, result);
        return result.size();
    }

    private static void collectDeepDependencies(Module module, Set<Module> result) {
        for (Module dependency : ModuleRootManager.getInstance(module).getDependencies()) {
            // Set.add returns false for a module already seen, which stops the walk on repeated or
            // cyclic dependencies; the count covers every reachable module, including the starting
            // one only if a cycle leads back to it.
            if (result.add(dependency)) {
                collectDeepDependencies(dependency, result);
            }
        }
    }

    public static boolean deepDependsOn(Module m1, Module m2) {
        ModuleRootManager mrm1 = ModuleRootManager.getInstance(m1);
        // Checks direct dependency first, then recurses depth-first through each direct dependency
        // until one reaches m2.
        if (mrm1.isDependsOn(m2)) {
            return true;
        }
        return Arrays.stream(mrm1.getDependencies())
                .anyMatch(dm -> deepDependsOn(dm, m2));
    }
}
