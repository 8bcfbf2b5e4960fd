/*
 * Resolves locations inside the front module and converts between file paths and component
 * references, which are paths relative to its src directory. The methods that start with
 * checkFrontProject throw a RuntimeException when the project is not a front client. The module's
 * first content root serves as the front directory, and "src" under it is the base for references.
 * The NN variants turn a missing src directory into a NullPointerException.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.Preconditions;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrontDesignHelper {

    /**
     * Calculates a directory relative from path to src directory of front
     * @param path path of the file in front project
     * @return relative shift from the file to src directory in front, one "../" per path segment
     */
    @Nullable
    public static  String getRelDirShift(@Nullable String path) {
        // A null or empty path gives null rather than an empty shift.
        String result = null;
        if (StringUtils.isNotEmpty(path)) {
            // For example, "a/b/c.html" splits into 3 segments and gives "../../../". String.split
            // drops trailing empty strings, so "a/b/" gives 2 segments, while "/a" gives 2 because
            // of its leading empty segment.
            result = StringUtils.repeat("../", path.split("/").length);
        }
        return result;
    }

    @Nullable
    public static VirtualFile getFrontSrcDirectory(Project project) {
        checkFrontProject(project);
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        Module module = Objects.requireNonNull(cubaModuleManager.getModuleRoot(CubaModule.FRONT));
        // Only the first content root of the module is used. A missing FRONT module throws a
        // NullPointerException, and a missing src child yields null.
        return ModuleRootManager.getInstance(module).getContentRoots()[0].findChild("src");
    }

    @NotNull
    public static VirtualFile getFrontComponentDefaultDir(@NotNull Project project) {
        checkFrontProject(project);
        VirtualFile srcDir = getFrontSrcDirectoryNN(project);
        // Polymer-based front projects keep components directly in src, others keep them in
        // src/app, and a missing app directory throws a NullPointerException.
        if (StudioProject.getInstance(project).getFrontProject().isPolymerBased()) {
            return srcDir;
        } else {
            return Objects.requireNonNull(VfsUtil.findRelativeFile(srcDir, "app"));
        }
    }

    @NotNull
    public static VirtualFile getFrontSrcDirectoryNN(Project project) {
        return Objects.requireNonNull(getFrontSrcDirectory(project));
    }

    @NotNull
    public static Path getFrontSrcDirectoryPath(Project project) {
        return Paths.get(FrontDesignHelper.getFrontSrcDirectoryNN(project).getPath());
    }

    @NotNull
    public static VirtualFile getFrontDirectory(Project project) {
        checkFrontProject(project);
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        Module module = Objects.requireNonNull(cubaModuleManager.getModuleRoot(CubaModule.FRONT));
        return ModuleRootManager.getInstance(module).getContentRoots()[0];
    }

    public static @NotNull Path getFrontModulePath(Project project) {
        Preconditions.checkNotNullArgument(project.getBasePath(), "Project path is null");
        // Unlike the methods that use module content roots, this builds <base path>/modules/<front
        // module name> from the project base path alone, so the directory need not exist.
        return Paths.get(project.getBasePath(), "modules", CubaModule.FRONT.getModuleName());
    }

    @NotNull
    public static String getRelativeToSrcFrontDirectory(PsiDirectory directory) {
        VirtualFile srcDir = getFrontSrcDirectoryNN(directory.getProject());
        // getRelativePath returns null when the directory is not under src, and that case is
        // turned into an exception.
        String relativePath = VfsUtilCore.getRelativePath(directory.getVirtualFile(), srcDir);
        if (relativePath == null) {
            throw new RuntimeException(String.format("%s is not a front project directory", directory.getVirtualFile().getPath()));
        }
        return relativePath;
    }

    public static String getComponentPath(Project project, String directory, String name) {
        Path srcDir = FrontDesignHelper.getFrontSrcDirectoryPath(project);
        // For example, directory "app/views" and name "foo" give "<src>/app/views/foo.html".
        return srcDir.resolve(directory).resolve(name + ".html")
                .toString();
    }

    public static String getComponentReference(Project project, VirtualFile file) {
        // The result is null when the file lies outside src.
        return VfsUtilCore.getRelativePath(file, getFrontSrcDirectoryNN(project));
    }

    public static String getComponentReference(Project project, Path path) {
        Path srcPath = getFrontSrcDirectoryPath(project);
        // relativize needs both paths to be of the same kind, absolute or relative, and otherwise
        // throws IllegalArgumentException; a path outside src yields a reference that begins with
        // "..".
        return srcPath.relativize(path).toString();
    }

    private static void checkFrontProject(Project project) {
        // This guard runs before any module lookup, so callers in non-front projects fail here
        // with a clear message.
        if (!StudioProject.getInstance(project).isFrontClient()) {
            throw new RuntimeException("Should be called in front project");
        }
    }
}
