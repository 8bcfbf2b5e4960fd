/*
 * Supplies tooling and generator information for the polymer client module by reading JSON files
 * from the module folder. Each load runs on the loader's own executor: if the file is absent it
 * first runs a Gradle task, then parses the file with Gson, so a later load finds the file and
 * skips Gradle. The executor is shut down when the loader is destroyed.
 */
package com.telsaria.studio.backend.polymer;

import com.google.gson.Gson;
import com.telsaria.studio.backend.GradleTaskRunner;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerToolingInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.annotation.PreDestroy;

/**
 * Loads polymer client build information
 */
public class ToolingInfoLoader {

    private static final String POLYMER_TOOLING_KEY = "polymerToolingInfo";
    private static final String NODE_TOOLING_KEY = "nodeToolingInfo";

    /**
     * Dedicated executor for all loads, so Gradle runs and file reads stay off the caller's
     * thread.
     */
    private final ExecutorService executor;

    private static final String GENERATORS_FILE_NAME = "generators.json";

    private Gson gson = new Gson();
    private GradleTaskRunner toolingRunner;

    private Project project;

    public ToolingInfoLoader(GradleTaskRunner runner, Project project) {
        toolingRunner = runner;
        this.project = project;

        this.executor = ExecutorFactory.createExecutor("ScriptRunnerExecutor");
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running loads and drops queued ones, whose futures then never
        // complete.
        executor.shutdownNow();
    }

    public CompletableFuture<PolymerToolingInfo> loadToolingInfo() {
        return CompletableFuture.supplyAsync(() -> {
            Path infoPath = toolingInfoFilePath();

            if (!Files.exists(infoPath)) {
                // Projects whose base group uses node tooling run the nodeToolingInfo task; all
                // others run polymerToolingInfo.
                String task = ProjectUtils.usesNodeTooling(project.getBaseProjectsGroup())
                        ? NODE_TOOLING_KEY : POLYMER_TOOLING_KEY;
                toolingRunner.runTasks(false, task);
            }

            return readToolingInfo(infoPath);
        }, executor);
    }

    public CompletableFuture<List<GeneratorsInfo>> loadGeneratorsInfo() {
        return CompletableFuture.supplyAsync(() -> {
            Path generatorsPath = generatorsFilePath();
            if (!Files.exists(generatorsPath)) {
                toolingRunner.runTasks(false, "listGenerators");
            }
            // The generators file holds a JSON array; each element becomes one GeneratorsInfo in
            // the returned list.
            String json = FileUtils2.readFile(generatorsPath);
            GeneratorsInfo[] generators = gson.fromJson(json, GeneratorsInfo[].class);

            return Arrays.asList(generators);
        }, executor);
    }

    /**
     * Generator data lives at <module>/generation/generators.json, and tooling info at
     * <module>/build/tooling/info.json.
     */
    private Path generatorsFilePath() {
        return project.getModule(PolymerClientModule.class)
                .getPath()
                .resolve("generation")
                .resolve(GENERATORS_FILE_NAME);
    }

    private PolymerToolingInfo readToolingInfo(Path infoPath) {
        return gson.fromJson(FileUtils2.readFile(infoPath), PolymerToolingInfo.class);
    }

    private Path toolingInfoFilePath() {
        return project.getModule(PolymerClientModule.class)
                .getPath()
                .resolve("build/tooling")
                .resolve("info.json");
    }
}
