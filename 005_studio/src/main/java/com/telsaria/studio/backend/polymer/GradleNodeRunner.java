/*
 * Produces two descriptors of the client module, the tooling info and the list of front-end
 * generators, by reading JSON files that the build writes. Each getter checks for its file and
 * runs the matching Gradle task through ScriptRunner only when the file is missing, then parses
 * the file with Gson. Both getters run on one single-threaded executor, so their calls queue up
 * and never run Gradle tasks in parallel.
 */
package com.telsaria.studio.backend.polymer;

import com.google.gson.Gson;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerToolingInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.annotation.PreDestroy;

public class GradleNodeRunner {

    private static final String POLYMER_TOOLING_INFO_GRADLE_TASK = "polymerToolingInfo";
    private static final String NODE_TOOLING_INFO_GRADLE_TASK = "nodeToolingInfo";

    /**
     * Single thread shared by both futures. It is created in the constructor and shut down by
     * stop.
     */
    private final ExecutorService executor;

    private static final String GENERATORS_FILE_NAME = "generators.json";

    private Gson gson = new Gson();

    private ScriptRunner scriptRunner;
    private Project project;

    public GradleNodeRunner(ScriptRunner scriptRunner,
                            Project project) {
        this.scriptRunner = scriptRunner;
        this.project = project;
        this.executor = StudioExecutors.newSingleThreadExecutor("ScriptRunnerExecutor");
    }

    @PreDestroy
    public void stop() {
        // shutdownNow interrupts the running task and drops queued ones, so futures whose tasks
        // were still queued never complete.
        this.executor.shutdownNow();
    }

    public CompletableFuture<PolymerToolingInfo> getToolingInfo() {
        return CompletableFuture.supplyAsync(() -> {
            Path toolingInfoPath = getToolingInfoPath();
            // An existing file is parsed directly. The Gradle task runs only when the file is
            // absent.
            if (!Files.exists(toolingInfoPath)) {
                // %project%/client/build/tooling/info.json
                String taskName = BaseProjectVersions.platform_6_9_plus(project.getBaseProjectsGroup())
                        ? NODE_TOOLING_INFO_GRADLE_TASK
                        : POLYMER_TOOLING_INFO_GRADLE_TASK;
                // The task is nodeToolingInfo when BaseProjectVersions.platform_6_9_plus is true
                // for the project's base group, and polymerToolingInfo otherwise. The false flag
                // is handed to ScriptRunner unchanged.
                scriptRunner.runGradleTask(false, taskName);
            }
            return parseToolingInfo(toolingInfoPath);
        }, executor);
    }


    public CompletableFuture<List<GeneratorsInfo>> listGenerators() {
        return CompletableFuture.supplyAsync(() -> {
            Path generatorPath = getGeneratorsDescriptorPath();

            if (!Files.exists(generatorPath)) {
                scriptRunner.runGradleTask(false, "listGenerators");
            }
            String generatorsJSONStr = StudioFiles.readString(generatorPath);
            // The file must hold a JSON array of GeneratorsInfo objects. Arrays.asList wraps it in
            // a fixed-size list, so callers cannot add or remove entries.
            return Arrays.asList(((gson.fromJson(generatorsJSONStr, GeneratorsInfo[].class))));
        }, executor);
    }


    // %project%/client/generation/generators.json
    private Path getGeneratorsDescriptorPath() {
        // Resolved from the client module on every call rather than cached.
        return project.getModule(Module.PolymerClient.class).getPath().resolve("generation").resolve(GENERATORS_FILE_NAME);
    }

    private PolymerToolingInfo parseToolingInfo(Path toolingInfoPath) {
        return gson.fromJson(StudioFiles.readString(toolingInfoPath), PolymerToolingInfo.class);
    }

    private Path getToolingInfoPath() {
        // %project%/client/build/tooling/info.json
        return project.getModule(Module.PolymerClient.class).getPath().resolve("build/tooling/info.json");
    }
}
