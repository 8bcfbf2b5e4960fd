/*
 * Supplies front tooling info and the list of generator sets as futures, each parsed from a JSON
 * file that a Gradle task writes. Each method first looks for its file and returns an already
 * completed future when the file exists. Otherwise it runs the Gradle task and parses the file
 * once the task's future completes. File lookups refresh the virtual file system so freshly
 * written files are found.
 */
package com.telsaria.studio.backend.polymer;

import com.google.gson.Gson;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.model.front.PolymerToolingInfo;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GradleNodeRunner {

    private static final String POLYMER_TOOLING_INFO_GRADLE_TASK = "polymerToolingInfo";
    private static final String NODE_TOOLING_INFO_GRADLE_TASK = "nodeToolingInfo";
    private static final String GENERATORS_FILE_NAME = "generators.json";

    private Gson gson = new Gson();
    private GradleRunner gradleRunner;
    private Project project;

    public GradleNodeRunner(GradleRunner gradleRunner, Project project) {
        this.gradleRunner = gradleRunner;
        this.project = project;
    }

    public static GradleNodeRunner getInstance(Project project) {
        return ServiceManager.getService(project, GradleNodeRunner.class);
    }

    /**
     * Checks build-gradle/tooling/info.json first, then build/tooling/info.json; when either
     * exists, no Gradle task is started.
     */
    public CompletableFuture<PolymerToolingInfo> getToolingInfo() {
        VirtualFile file = getToolingInfoFile();
        if (file != null) {
            return CompletableFuture.completedFuture(parseToolingInfo(file));
        }

        // Projects for which platform_6_9_plus is true run the node tooling task, others the
        // polymer task; both results are read from the same info.json locations.
        String task = PlatformVersion.platform_6_9_plus(project) ?
                NODE_TOOLING_INFO_GRADLE_TASK : POLYMER_TOOLING_INFO_GRADLE_TASK;

        return gradleRunner.runGradleTaskFuture(task)
                .thenApply(result -> parseToolingInfo(getToolingInfoFile()));
    }

    public CompletableFuture<List<GeneratorsInfo>> listGenerators() {
        VirtualFile file = getGeneratorsDescriptorFile();
        if (file != null) {
            return CompletableFuture.completedFuture(parseGeneratorsInfo(file));
        }

        return gradleRunner.runGradleTaskFuture("listGenerators", ProgressExecutionMode.START_IN_FOREGROUND_ASYNC)
                .thenApply(result -> parseGeneratorsInfo(getGeneratorsDescriptorFile()));
    }

    @NotNull
    private List<GeneratorsInfo> parseGeneratorsInfo(VirtualFile file) {
        String json;
        try {
            json = VfsUtilCore.loadText(Objects.requireNonNull(file));
        } catch (IOException e) {
            // Rethrown unchecked, so inside a future stage a read error becomes an exceptional
            // completion.
            throw new RuntimeException(e);
        }

        // The JSON must be a top-level array; Arrays.asList wraps it as a fixed-size list.
        return Arrays.asList(gson.fromJson(json, GeneratorsInfo[].class));
    }

    @NotNull
    private PolymerToolingInfo parseToolingInfo(VirtualFile file) {
        String json;
        try {
            json = VfsUtilCore.loadText(Objects.requireNonNull(file));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return gson.fromJson(json, PolymerToolingInfo.class);
    }

    @Nullable
    private VirtualFile getGeneratorsDescriptorFile() {
        String descriptorPath = FrontDesignHelper.getFrontModulePath(project)
                .resolve(FrontGeneratorRunner.GENERATION_DIR)
                .resolve(GENERATORS_FILE_NAME)
                .toString();

        // Null when the file does not exist, which both public methods read as a cue to run
        // Gradle.
        return LocalFileSystem.getInstance().refreshAndFindFileByPath(descriptorPath);
    }

    @Nullable
    private VirtualFile getToolingInfoFile() {
        VirtualFile virtualFile = _getToolingInfoFile("build-gradle");
        if (virtualFile != null) {
            return virtualFile;
        }
        return _getToolingInfoFile("build");
    }

    private VirtualFile _getToolingInfoFile(String buildDirName) {
        VirtualFile frontDirectory = FrontDesignHelper.getFrontDirectory(project);
        // Joined with forward slashes, for example front directory plus /build/tooling/info.json.
        return LocalFileSystem.getInstance().refreshAndFindFileByPath(frontDirectory.getPath() + "/" + buildDirName + "/tooling/info.json");
    }
}
