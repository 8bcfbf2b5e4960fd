/*
 * Exports the project model to a JSON file in the polymer client module's generation directory,
 * then, once the Gradle-provided Node tooling info resolves, builds a command line for the
 * generator script under that directory's node_modules and runs it as a child process in the
 * module directory. The model, dest, answers and dirShift options are passed only when the
 * generator's options map declares them. The module path is added to the watch engine's ignored
 * paths around the run and removed again in a finally block. The combined output becomes a warning
 * notification on a non-zero exit or a console message otherwise, and a file-change event for the
 * module follows either way.
 */
package com.telsaria.studio.backend.polymer.generation;

import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.polymer.GradleNodeRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.watch.WatchEngine;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.events.FileChangeInternallyEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;

/**
 * Runs a front-end code generator.<br>
 * Technically, this class runs a command line utility provided by the
 * <tt>@cuba-platform/front-generator</tt> package.
 *
 */
public class FrontGeneratorRunner {

    /**
     * Shared root for both the exported model file and the installed generator script, each
     * resolved against the polymer client module path.
     */
    public static final String GENERATION_DIR = "generation";

    /**
     * Each option name is checked against the keys of the generator's options map and passed on
     * the command line with a "--" prefix.
     */
    private static final String MODEL_OPTION = "model";
    private static final String DEST_OPTION = "dest";
    public static final String ANSWERS_OPTION = "answers";
    private static final String DIR_SHIFT_OPTION = "dirShift";

    private static final String PROJECT_MODEL_FILE_NAME = "projectModel.json";

    private Project project;
    private ProjectModelExporter modelExporter;
    private GradleNodeRunner gradleNodeRunner;
    private WatchEngine watchEngine;
    private EventEngine eventEngine;

    public FrontGeneratorRunner(Project project, ProjectModelExporter modelExporter, GradleNodeRunner gradleNodeRunner, WatchEngine watchEngine, EventEngine eventEngine) {
        this.project = project;
        this.modelExporter = modelExporter;
        this.gradleNodeRunner = gradleNodeRunner;
        this.watchEngine = watchEngine;
        this.eventEngine = eventEngine;
    }

    /**
     * Run the generator {@code clientType}:{@code generator} to a given
     * destination {@code destination}
     *
     * @param destination the target destination directory, it will be passed as the dest option
     */
    public CompletableFuture<Void> run(String clientType, GeneratorInfo generator, Path destination) {
        // Passes null for answers and dirShift, so neither option ever reaches the command line
        // from this overload.
        return run(clientType, generator, destination, null, null);
    }

    /**
     * Run the generator {@code clientType}:{@code generator} to a given
     * destination {@code destination}
     *
     * @param destination the target destination directory, it will be passed as the dest option
     * @param answers     the answers options to initialize the generator with, it will be
     *                    translated to the Base64 representation before passing,
     *                    <tt>null</tt> means the option is not specified
     */
    public CompletableFuture<Void> run(String clientType, GeneratorInfo generator, Path destination, @Nullable String answers, @Nullable String dirShift) {
        // This path is the working directory of the child process, the base of the generation
        // directory and the path the watcher ignores.
        Path polymerModulePath = project.getModule(Module.PolymerClient.class).getPath();

        Path modelPath = polymerModulePath.resolve(GENERATION_DIR).resolve(PROJECT_MODEL_FILE_NAME);
        // Runs synchronously before the tooling lookup, so the model file is written even when the
        // generator does not declare the model option.
        modelExporter.exportModel(modelPath);

        // The returned future completes only after the lambda returns, that is after the process
        // has exited; an exception thrown in the lambda completes it exceptionally.
        return gradleNodeRunner.getToolingInfo()
                .thenAccept(toolingInfo -> {
                    List<String> commands = new ArrayList<>();
                    commands.add(toolingInfo.getNodeExec());
                    commands.add(polymerModulePath.resolve(GENERATION_DIR).resolve("node_modules/@cuba-platform/front-generator/bin/gen-cuba-front").toString());
                    // For example, clientType "x" and a generator named "list" give the single
                    // argument "x:list".
                    commands.add(clientType + ":" + generator.getName());

                    if (generator.getOptions().containsKey(MODEL_OPTION)) {
                        commands.add("--" + MODEL_OPTION);
                        commands.add(modelPath.toString());
                    }

                    if (generator.getOptions().containsKey(DEST_OPTION)) {
                        commands.add("--" + DEST_OPTION);
                        // Absolute, so the destination does not depend on the child's working
                        // directory being the module path.
                        commands.add(destination.toAbsolutePath().toString());
                    }

                    // Non-null answers are silently dropped when the generator has no answers
                    // option.
                    if (answers != null) {
                        if (generator.getOptions().containsKey(ANSWERS_OPTION)) {
                            commands.add("--" + ANSWERS_OPTION);
                            // The answers are Base64 encoded so quotes and line breaks still go
                            // through as one argument. The bytes use UTF-8.
                            commands.add(Base64.encodeBase64String(answers.getBytes(StandardCharsets.UTF_8)));
                        }
                    }

                    if (dirShift != null) {
                        if (generator.getOptions().containsKey(DIR_SHIFT_OPTION)) {
                            commands.add("--" + DIR_SHIFT_OPTION);
                            commands.add(dirShift);
                        }
                    }

                    try {
                        // Registered before the process starts so the watcher does not react to
                        // files the generator writes; the finally block undoes it even when start
                        // or the read fails.
                        watchEngine.addIgnoredPath(polymerModulePath);
                        // Merging stderr into stdout lets one stream collect all output, and the
                        // child cannot block on an unread stderr pipe.
                        ProcessBuilder processBuilder = new ProcessBuilder(commands)
                                .directory(polymerModulePath.toFile()).redirectErrorStream(true);
                        Process process = processBuilder.start();
                        // Reads until the child closes its output, before waitFor, so the child
                        // cannot stall on a full pipe buffer.
                        byte[] processOutput = ByteStreams.toByteArray(process.getInputStream());
                        int exitCode = process.waitFor();
                        // Decodes with the platform default charset.
                        String generationOutput = new String(processOutput);
                        if (exitCode != 0) {
                            eventEngine.post(new NotificationEvent("Error running front generator", generationOutput, NotificationEvent.Type.WARNING));
                        } else {
                            eventEngine.post(new ConsoleMessageEvent("Generation result: " + generationOutput));
                        }
                        // Posted after failed runs as well, because the generator may have written
                        // files before it exited.
                        eventEngine.post(new FileChangeInternallyEvent(polymerModulePath, FileChangeInternallyEvent.Type.MODIFY));
                    } catch (IOException e) {
                        throw new RuntimeException("Unable to generate component", e);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag; the future then completes normally without
                        // any notification or file-change event.
                        Thread.currentThread().interrupt();
                    } finally {
                        watchEngine.removeIgnoredPath(polymerModulePath);
                    }
                });
    }
}
