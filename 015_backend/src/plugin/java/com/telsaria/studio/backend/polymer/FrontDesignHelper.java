/*
 * Locates the front module's folders and files, and converts component file paths to and from
 * references relative to its src folder. The src folder is found through the IDE module registry,
 * as the src child of the front module's first content root. The module path and its generation
 * model file are built from the project base path instead. getFrontSrcDirectory and
 * getFrontComponentDefaultDir first pass through checkFrontProject, which throws a
 * RuntimeException unless the project is a front client. Methods ending in NN turn a missing
 * result into a NullPointerException.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrontDesignHelper {

    public static final String PROJECT_MODEL_FILE_NAME = "projectModel.json";
    public static final String GENERATION_DIR = "generation";

    /**
     * Returns one "../" per path segment, so "a/b/c" gives "../../../"; a null or empty input
     * gives null rather than an empty string.
     */
    public static
    @Nullable
    String getRelDirShift(@Nullable String relativeToSrcPath) {
        String shiftString = null;
        if (StringUtils.isNotEmpty(relativeToSrcPath)) {
            shiftString = StringUtils.repeat("../", Paths.get(relativeToSrcPath)
                    .getNameCount());
        }
        return shiftString;
    }

    public static
    @Nullable
    VirtualFile getFrontSrcDirectory(Project project) {
        checkFrontProject(project);

        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        Module front = moduleManager.getModuleRoot(CubaModule.FRONT);
        ModuleRootManager moduleRootManager =
                ModuleRootManager.getInstance(Objects.requireNonNull(front));

        // Only the first content root is used, and a module with no content roots would fail here
        // with an index error; the result is null when that root has no src child.
        return moduleRootManager.getContentRoots()[0]
                .findChild("src");
    }

    public static @NotNull
    VirtualFile getFrontComponentDefaultDir(@NotNull Project project) {
        checkFrontProject(project);

        // Polymer-based projects use src itself, while all other projects use src/app, and a
        // missing app folder throws.
        VirtualFile frontSrcDirectory = getFrontSrcDirectoryNN(project);
        if (StudioProject.getInstance(project)
                .getFrontProject()
                .isPolymerBased()) {
            return frontSrcDirectory;
        }
        // polymer based projects does not have app dir on src dir
        return Objects.requireNonNull(VfsUtil.findRelativeFile(frontSrcDirectory, "app"));
    }

    public static @NotNull
    VirtualFile getFrontSrcDirectoryNN(Project project) {
        return Objects.requireNonNull(getFrontSrcDirectory(project));
    }

    public static @NotNull
    Path getFrontSrcDirectoryPath(Project project) {
        return Paths.get(getFrontSrcDirectoryNN(project).getPath());
    }

    public static @NotNull
    VirtualFile getFrontDirectory(Project project) {
        CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
        Module front = moduleManager.getModuleRoot(CubaModule.FRONT);
        ModuleRootManager moduleRootManager =
                ModuleRootManager.getInstance(Objects.requireNonNull(front));

        return moduleRootManager.getContentRoots()[0];
    }

    public static @NotNull
    Path getFrontModulePath(Project project) {
        // The path is built by convention, as the base path, then modules, then the front module
        // name, and does not consult the module registry.
        Preconditions.checkNotNullArgument(project.getBasePath(), "Project path is null");

        return Paths.get(project.getBasePath(), "modules", CubaModule.FRONT.getModuleName());
    }

    public static @NotNull
    Path getFrontModuleModelPath(Project project) {
        // Gives the base path followed by modules, the front module name, generation and
        // projectModel.json, where the exporter writes and the generator reads the model.
        return getFrontModulePath(project).resolve(Paths.get(GENERATION_DIR, PROJECT_MODEL_FILE_NAME));
    }

    public static @NotNull
    String getRelativeToSrcFrontDirectory(String filePath, Project project) {
        // Both paths must be absolute for relativize to work; for example, src
        // "/p/modules/front/src" and file "/p/modules/front/src/app/x.html" give "app/x.html".
        return Paths.get(getFrontSrcDirectoryNN(project).getPath())
                .relativize(Paths.get(filePath))
                .toString();
    }

    // component creation paths
    public static String getComponentPath(Project project, String directory, String name) {
        // The directory is taken relative to src and ".html" is appended to the name, so "views"
        // and "my-view" give src/views/my-view.html.
        return getFrontSrcDirectoryPath(project)
                .resolve(directory)
                .resolve(name + ".html")
                .toString();
    }

    public static String getComponentReference(Project project, VirtualFile file) {
        // Always uses '/' as the separator, and yields null when the file is not under src.
        return VfsUtilCore.getRelativePath(file, getFrontSrcDirectoryNN(project), '/');
    }

    public static String getComponentReference(Project project, Path filePath) {
        // Unlike the VirtualFile overload, the result uses the platform separator.
        return getFrontSrcDirectoryPath(project).relativize(filePath).toString();
    }

    private static void checkFrontProject(Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        if (!studioProject.isFrontClient()) {
            throw new RuntimeException("Should be called in front project");
        }
    }

}
