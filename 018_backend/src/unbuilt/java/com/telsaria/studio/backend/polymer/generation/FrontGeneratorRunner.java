/*
 * Runs a front-end code generator as an external Node process inside the project's front module.
 * Before each run the project model is exported to a JSON file under the generation directory. The
 * command line is then built from the Node executable, the generator script and a generator:name
 * selector, followed by only those options the GeneratorInfo declares. The process output is read
 * to the end, and its exit code decides whether a warning or a success notification is shown with
 * that output.
 */
package com.telsaria.studio.backend.polymer.generation;

import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.backend.model.front.PolymerToolingInfo;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;

public class FrontGeneratorRunner {
    public static final String GENERATION_DIR = "generation";
    public static final String PROJECT_MODEL_FILE_NAME = "projectModel.json";

    private static final String MODEL_OPTION = "model";
    private static final String DEST_OPTION = "dest";
    public static final String ANSWERS_OPTION = "answers";
    private static final String DIR_SHIFT_OPTION = "dirShift";

    private Project project;
    private ProjectModelExporter modelExporter;

    public FrontGeneratorRunner(Project project, ProjectModelExporter modelExporter) {
        this.project = project;
        this.modelExporter = modelExporter;
    }

    public static FrontGeneratorRunner getInstance(Project project) {
        return ServiceManager.getService(project, FrontGeneratorRunner.class);
    }

    public void run(String generator, GeneratorInfo generatorInfo, PolymerToolingInfo polymerToolingInfo, Path dest) {
        // Passes null answers and dir shift, so the answers and dirShift flags are never added on
        // this path.
        run(generator, generatorInfo, polymerToolingInfo, dest, null, null);
    }

    public void run(String generator, GeneratorInfo generatorInfo, PolymerToolingInfo polymerToolingInfo, Path dest,
                    @Nullable String answers, @Nullable String dataShift) {
        Path frontModulePath = FrontDesignHelper.getFrontModulePath(project);

        Path modelPath = frontModulePath.resolve(Paths.get(GENERATION_DIR, PROJECT_MODEL_FILE_NAME));
        // The export runs first so the model file exists when the generator reads it through the
        // model option.
        modelExporter.exportModel(modelPath);

        List<String> commands = new ArrayList<>();
        commands.add(polymerToolingInfo.getNodeExec());
        commands.add(frontModulePath + "/" + GENERATION_DIR + "/node_modules/@cuba-platform/front-generator/bin/gen-cuba-front");
        // Builds the selector; for example, generator "react" with name "entity" gives
        // "react:entity".
        commands.add(generator + ":" + generatorInfo.getName());

        if (generatorInfo.getOptions().containsKey(MODEL_OPTION)) {
            commands.add("--" + MODEL_OPTION);
            commands.add(modelPath.toString());
        }
        if (generatorInfo.getOptions().containsKey(DEST_OPTION)) {
            commands.add("--" + DEST_OPTION);
            commands.add(dest.toAbsolutePath().toString());
        }
        if (answers != null && generatorInfo.getOptions().containsKey(ANSWERS_OPTION)) {
            commands.add("--" + ANSWERS_OPTION);
            // Encodes the UTF-8 bytes of the answers as Base64 so they travel as one argument; for
            // example, answers {} become e30=.
            commands.add(Base64.encodeBase64String(answers.getBytes(StandardCharsets.UTF_8)));
        }
        // The dataShift parameter is passed as the value of the dirShift flag.
        if (dataShift != null && generatorInfo.getOptions().containsKey(DIR_SHIFT_OPTION)) {
            commands.add("--" + DIR_SHIFT_OPTION);
            commands.add(dataShift);
        }

        try {
            // Runs with the front module as the working directory and stderr merged into stdout,
            // so one stream carries all output.
            Process process = new ProcessBuilder(commands)
                    .directory(frontModulePath.toFile())
                    .redirectErrorStream(true)
                    .start();

            // Reading the whole stream before waitFor keeps the child from blocking on a full
            // output pipe; the bytes are decoded with the platform default charset.
            byte[] data = ByteStreams.toByteArray(process.getInputStream());
            int exitCode = process.waitFor();
            String generateOutput = new String(data);

            // A non-zero exit shows the output as a warning and then throws an unchecked
            // exception, which the catch blocks below do not handle, so it reaches the caller.
            if (exitCode != 0) {
                CubaNotificationsManager.showNotification(
                        "Error running front generator", generateOutput, NotificationType.WARNING);
                throw new RuntimeException("Unable to generate component");
            } else {
                CubaNotificationsManager.showNotification(
                        MainResourceBundle.message("SuccessfulMsg.moduleCreated",
                                StringUtil.capitalize(CubaModule.FRONT.getModuleName())),
                        generateOutput, NotificationType.INFORMATION);
            }
        } catch (IOException e) {
            // I/O failures are reported to the project as an event and are not rethrown.
            new ExceptionEvent(this, e, "Unable to generate component").post(project);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; no notification is shown in this case.
            Thread.currentThread().interrupt();
        }
    }
}
