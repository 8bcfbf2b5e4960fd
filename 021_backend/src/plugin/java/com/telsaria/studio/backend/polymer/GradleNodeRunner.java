/*
 * Reads two JSON files that Gradle tasks write into the front module, the tooling info and the
 * generators descriptor, and hands them back through CompletableFutures. getToolingInfo and
 * listGenerators first look for the file on disk and complete at once when it is there; otherwise
 * they run the matching Gradle task through GradleRunner and parse the file once the task future
 * completes. getGeneratorsAndTooling runs both tasks in one Gradle call and parses both files
 * afterwards. A file that is still missing after its task, or cannot be read, makes the returned
 * future complete exceptionally.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.common.model.polymer.PolymerToolingInfo;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GradleNodeRunner {

    /**
     * Which of the two tooling task names is used depends only on
     * PlatformVersion.platform_6_9_plus for the project.
     */
    private static final String POLYMER_TOOLING_INFO_GRADLE_TASK = "polymerToolingInfo";
    private static final String NODE_TOOLING_INFO_GRADLE_TASK = "nodeToolingInfo";

    private static final String GENERATORS_FILE_NAME = "generators.json";

    private Gson gson = new Gson();

    private GradleRunner gradleRunner;
    private Project project;

    /**
     * One instance per project, kept by the IntelliJ service manager.
     */
    public static GradleNodeRunner getInstance(Project project) {
        return ServiceManager.getService(project, GradleNodeRunner.class);
    }

    public GradleNodeRunner(Project project) {
        this.gradleRunner = GradleRunner.getInstance(project);
        this.project = project;
    }

    /**
     * An info.json already on disk is parsed as it is, and Gradle is not run at all.
     */
    public CompletableFuture<PolymerToolingInfo> getToolingInfo() {
        VirtualFile toolingInfoFile = getToolingInfoFile();
        if (toolingInfoFile != null) {
            return CompletableFuture.completedFuture(parseToolingInfo(toolingInfoFile));
        }

        // get task name according to platform
        String toolingTask = PlatformVersion.platform_6_9_plus(project)
                ? NODE_TOOLING_INFO_GRADLE_TASK
                : POLYMER_TOOLING_INFO_GRADLE_TASK;

        // The file is looked up again after the task; if the task wrote none, requireNonNull in
        // parseToolingInfo throws inside thenApply and the returned future completes
        // exceptionally.
        return gradleRunner.runGradleTaskFuture(toolingTask)
                .thenApply(aVoid -> parseToolingInfo(getToolingInfoFile()));
    }

    /**
     * There is no on-disk shortcut here. Both task names are joined with a space into one command,
     * e.g. "listGenerators nodeToolingInfo" on 6.9+ platforms. Parsing runs through
     * thenApplyAsync, so it happens on the default async executor, not on the thread that
     * completed the Gradle future.
     */
    public CompletableFuture<FrontGenerationContext> getGeneratorsAndTooling() {
        List<String> tasks = new ArrayList<>();

        tasks.add("listGenerators");
        // get task name according to platform
        tasks.add(PlatformVersion.platform_6_9_plus(project)
                ? NODE_TOOLING_INFO_GRADLE_TASK
                : POLYMER_TOOLING_INFO_GRADLE_TASK);

        return gradleRunner.runGradleTaskFuture(
                Joiner.on(" ").join(tasks),
                ProgressExecutionMode.START_IN_FOREGROUND_ASYNC)
                .thenApplyAsync((aVoid) -> new FrontGenerationContext(
                                parseGeneratorsInfo(getGeneratorsDescriptorFile()),
                                parseToolingInfo(getToolingInfoFile())
                        )
                );
    }

    public CompletableFuture<List<GeneratorsInfo>> listGenerators() {
        VirtualFile generatorsDescriptorFile = getGeneratorsDescriptorFile();
        if (generatorsDescriptorFile != null) {
            return CompletableFuture.completedFuture(parseGeneratorsInfo(generatorsDescriptorFile));
        }

        return gradleRunner.runGradleTaskFuture(
                "listGenerators",
                ProgressExecutionMode.START_IN_FOREGROUND_ASYNC)
                .thenApply(aVoid -> parseGeneratorsInfo(getGeneratorsDescriptorFile()));
    }

    /**
     * A null file fails in requireNonNull with NullPointerException and an IOException is rethrown
     * unchecked. The bytes are decoded with the file's own charset, and the result is
     * Arrays.asList over the parsed array, a fixed-size list.
     */
    @NotNull
    private List<GeneratorsInfo> parseGeneratorsInfo(VirtualFile frontModulePath) {
        String descriptorJson;
        try {
            VirtualFile descriptorFile = Objects.requireNonNull(frontModulePath);
            descriptorJson = new String(descriptorFile.contentsToByteArray(), descriptorFile.getCharset());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return Arrays.asList(gson.fromJson(descriptorJson, GeneratorsInfo[].class));
    }

    /**
     * Same reading steps as parseGeneratorsInfo, and the Gson result is returned unchanged.
     */
    @NotNull
    private PolymerToolingInfo parseToolingInfo(VirtualFile frontModulePath) {
        String toolingInfo;
        try {
            VirtualFile toolingInfoFile = Objects.requireNonNull(frontModulePath);
            toolingInfo = new String(toolingInfoFile.contentsToByteArray(), toolingInfoFile.getCharset());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return gson.fromJson(toolingInfo, PolymerToolingInfo.class);
    }

    /**
     * Resolves <front module>/generation/generators.json; refreshAndFindFileByPath refreshes
     * first, so a file a Gradle task has just written is found.
     */
    @Nullable
    private VirtualFile getGeneratorsDescriptorFile() {
        return LocalFileSystem.getInstance()
                .refreshAndFindFileByPath(FrontDesignHelper.getFrontModulePath(project)
                        .resolve("generation").resolve(GENERATORS_FILE_NAME).toString());
    }

    /**
     * A build-gradle folder wins over build when both hold tooling/info.json; null when neither
     * does.
     */
    @Nullable
    private VirtualFile getToolingInfoFile() {
        VirtualFile toolingInfoFile = _getToolingInfoFile("build-gradle");
        if (toolingInfoFile != null) {
            return toolingInfoFile;
        }
        return _getToolingInfoFile("build");
    }

    /**
     * Joins the parts with "/", e.g. "<front module>/build/tooling/info.json".
     */
    private VirtualFile _getToolingInfoFile(String buildFolder) {
        return LocalFileSystem.getInstance()
                        .refreshAndFindFileByPath(FrontDesignHelper.getFrontModulePath(project).toString()
                                + "/" + buildFolder + "/tooling/info.json");
    }


    /**
     * The generators and the tooling info that one Gradle call of getGeneratorsAndTooling read.
     */
    public static class FrontGenerationContext {
        private final List<GeneratorsInfo> generators;
        private final PolymerToolingInfo toolingInfo;

        public FrontGenerationContext(List<GeneratorsInfo> generators, PolymerToolingInfo toolingInfo) {
            this.generators = generators;
            this.toolingInfo = toolingInfo;
        }

        public PolymerToolingInfo getToolingInfo() {
            return toolingInfo;
        }

        /**
         * The first generator set with that name, or null (also when no generators were read).
         */
        @Nullable
        public GeneratorsInfo getGeneratorsByName(String name) {
            if (generators == null) {
                return null;
            }
            for (GeneratorsInfo info : generators) {
                if (Objects.equals(info.getName(), name)) {
                    return info;
                }
            }
            return null;
        }
    }
}
