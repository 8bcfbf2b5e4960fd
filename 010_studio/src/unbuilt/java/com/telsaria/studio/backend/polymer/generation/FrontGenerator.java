/*
 * Runs an external Node generator script for the project's client module and reports the outcome
 * through the event hub. generate first exports the project model to a JSON file under the
 * module's generation folder, then, once tooling info arrives with the node executable, builds a
 * command line from the GeneratorInfo's name and the option keys it declares. The process runs
 * with the module directory as its working directory while the directory watcher ignores that
 * directory; unignoring is scheduled afterwards in every case. Output goes out as a notification
 * or message event, followed by a file-change event for the module directory.
 */
package com.telsaria.studio.backend.polymer.generation;

import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.polymer.ToolingInfoLoader;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.watch.DirectoryWatcher;
import com.telsaria.studio.common.events.FileChangeInternallyEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.NamedHolder;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;

public class FrontGenerator {
    /**
     * Subfolder of the client module that holds the exported model file and the installed
     * generator package.
     */
    public static final String GENERATION_DIR = "generation";
    private static final String MODEL_OPTION = "model";
    private static final String DEST_OPTION = "dest";
    public static final String ANSWERS_OPTION = "answers";
    private static final String DIR_SHIFT_OPTION = "dirShift";

    private static final String MODEL_FILE_NAME = "projectModel.json";

    private Project project;
    private ProjectModelExporter modelExporter;
    private ToolingInfoLoader nodeProvider;
    private DirectoryWatcher workspace;
    private EventHub eventBus;

    public FrontGenerator(Project project, ProjectModelExporter modelExporter, ToolingInfoLoader nodeProvider, DirectoryWatcher workspace, EventHub eventBus) {
        this.project = project;
        this.modelExporter = modelExporter;
        this.nodeProvider = nodeProvider;
        this.workspace = workspace;
        this.eventBus = eventBus;
    }

    /**
     * Overload with no answers and no dir shift, so those two flags are never passed.
     */
    public CompletableFuture<Void> generate(String type, GeneratorInfo genModel, Path dest) {
        return generate(type, genModel, dest, null, null);
    }

    public CompletableFuture<Void> generate(String type, GeneratorInfo genModel, Path dest, @Nullable String answers, @Nullable String dirShift) {
        // Both the model file location and the process working directory come from the client
        // module's path.
        Path generationDir = project.getModule(PolymerClientModule.class).getPath();

        Path modelFile = generationDir.resolve(GENERATION_DIR).resolve(MODEL_FILE_NAME);
        // The export is called before the tooling lookup starts, so it comes before the command
        // that may point at this file with --model.
        modelExporter.exportModel(modelFile);

        // Everything below runs as the continuation once tooling info loads; an exception thrown
        // here completes the returned future exceptionally.
        return nodeProvider.loadToolingInfo().thenAccept(nodeModel -> {
            List<String> tokens = new ArrayList<>();
            tokens.add(nodeModel.getNodeExec());

            String genSymlink = "node_modules/@cuba-platform/front-generator/bin/gen-cuba-front";
            tokens.add(generationDir.resolve(GENERATION_DIR).resolve(genSymlink).toString());

            // The first argument joins type and generator name with a colon, e.g. type "app" and
            // name "blank" give "app:blank".
            tokens.add(type + ":" + genModel.getName());
            // Each flag is added only if the generator declares that option key; the value stored
            // for the key is never read.
            if (genModel.getOptions().containsKey(MODEL_OPTION)) {
                tokens.add("--" + MODEL_OPTION);
                tokens.add(modelFile.toString());
            }
            if (genModel.getOptions().containsKey(DEST_OPTION)) {
                tokens.add("--" + DEST_OPTION);
                // Made absolute because the process runs in the module directory, where a relative
                // path would resolve differently.
                tokens.add(dest.toAbsolutePath().toString());
            }
            // Answers and dirShift each need both a non-null value and a declared option.
            if (answers != null && genModel.getOptions().containsKey(ANSWERS_OPTION)) {
                tokens.add("--" + ANSWERS_OPTION);
                // Answers travel as one Base64 argument of their UTF-8 bytes, e.g. the string {}
                // becomes e30=.
                tokens.add(Base64.encodeBase64String(answers.getBytes(StandardCharsets.UTF_8)));
            }
            if (dirShift != null && genModel.getOptions().containsKey(DIR_SHIFT_OPTION)) {
                tokens.add("--" + DIR_SHIFT_OPTION);
                tokens.add(dirShift);
            }

            try {
                // Ignored before the process starts so the watcher skips the generator's writes;
                // the finally block schedules the unignore even when launching or waiting fails.
                workspace.ignorePath(generationDir);

                // Merging stderr into stdout lets one read capture all output and keeps the child
                // from blocking on an unread error pipe.
                ProcessBuilder processBuilder = new ProcessBuilder(tokens)
                        .directory(generationDir.toFile())
                        .redirectErrorStream(true);


                Process process = processBuilder.start();
                // Reads until the process closes its output, before waitFor, so a full pipe cannot
                // stall the child.
                byte[] bytes = ByteStreams.toByteArray(process.getInputStream());

                int code = process.waitFor();

                String output = new String(bytes);
                // A non-zero exit posts a warning notification with the output; exit code 0 posts
                // the output as a NamedHolder message.
                if (code != 0) {
                    eventBus.post(new NotificationEvent("Error running front generator", output, NotificationEvent.Type.WARNING));
                } else {
                    eventBus.post(new NamedHolder("Generation result: " + output));
                }

                // Posted whether the exit code was zero or not.
                eventBus.post(new FileChangeInternallyEvent(generationDir, FileChangeInternallyEvent.Type.MODIFY));
            } catch (IOException e) {
                // The unchecked exception makes the returned future complete exceptionally.
                throw new RuntimeException("Unable to generate component");
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the future then completes normally without any
                // result events posted.
                Thread.currentThread().interrupt();
            } finally {
                workspace.scheduleUnignore(generationDir);
            }
        });
    }
}
