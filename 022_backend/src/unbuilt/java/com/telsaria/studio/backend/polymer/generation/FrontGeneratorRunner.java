/*
 * Runs one Node-based front generator as an external process. The project model is first exported
 * to generation/projectModel.json inside the front directory. The command line holds the Node
 * executable from the tooling info, the generator script under generation/node_modules and the
 * generator id. It adds only those options that the chosen generator declares. The process runs in
 * the front directory with merged output, which is shown as an information notification on success
 * or a warning on a non-zero exit code.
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

    /**
     * Also used by GradleNodeRunner to locate generators.json.
     */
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

    public static FrontGeneratorRunner getInstance(Project p) {
        return ServiceManager.getService(p, FrontGeneratorRunner.class);
    }

    public void run(String generatorsName,
                    GeneratorInfo generatorInfo,
                    PolymerToolingInfo toolingInfo,
                    Path dest) {
        // Passes no answers and no directory shift, so neither of those options is ever added on
        // this path.
        run(generatorsName, generatorInfo, toolingInfo, dest, null, null);
    }

    public void run(String generatorsName,
                    GeneratorInfo generatorInfo,
                    PolymerToolingInfo toolingInfo,
                    Path dest,
                    @Nullable String answers,
                    @Nullable String dirShift) {

        Path frontDir = Paths.get(FrontDesignHelper.getFrontDirectory(project).getPath());
        Path projectModelPath = frontDir.resolve(Paths.get(GENERATION_DIR, PROJECT_MODEL_FILE_NAME));

        // Runs before the process starts, so the file named by the model option is the one
        // exported in this call.
        modelExporter.exportModel(projectModelPath);

        List<String> commands = new ArrayList<>();
        commands.add(toolingInfo.getNodeExec());
        commands.add(frontDir + "/" + GENERATION_DIR +
                "/node_modules/@cuba-platform/front-generator/bin/gen-cuba-front");
        // Generator id is the set name and the generator name joined by a colon; for example, set
        // x with generator app gives x:app.
        commands.add(generatorsName + ":" + generatorInfo.getName());

        // Each option is added only when the generator's options map has that key, so undeclared
        // flags are never passed.
        if (generatorInfo.getOptions().containsKey(MODEL_OPTION)) {
            commands.add("--" + MODEL_OPTION);
            commands.add(projectModelPath.toString());
        }

        if (generatorInfo.getOptions().containsKey(DEST_OPTION)) {
            commands.add("--" + DEST_OPTION);
            commands.add(dest.toAbsolutePath().toString());
        }

        // Both a non-null value and a declared answers option are required; otherwise the answers
        // are not passed.
        if (answers != null && generatorInfo.getOptions().containsKey(ANSWERS_OPTION)) {
            commands.add("--" + ANSWERS_OPTION);
            // The answers go as one Base64 argument of letters, digits, +, / and =. The bytes use
            // UTF-8.
            commands.add(Base64.encodeBase64String(answers.getBytes(StandardCharsets.UTF_8)));
        }

        if (dirShift != null && generatorInfo.getOptions().containsKey(DIR_SHIFT_OPTION)) {
            commands.add("--" + DIR_SHIFT_OPTION);
            commands.add(dirShift);
        }

        try {
            Process genProcess = new ProcessBuilder(commands)
                    .directory(frontDir.toFile())
                    .redirectErrorStream(true)
                    .start();

            // Reads the output to end of stream before waiting, so the child cannot stall on a
            // full output pipe.
            byte[] processOutput = ByteStreams.toByteArray(genProcess.getInputStream());
            int result = genProcess.waitFor();

            // Decoded with the platform default charset.
            String normalizedOutput = new String(processOutput);
            if (result != 0) {
                CubaNotificationsManager.showNotification("Error running front generator", normalizedOutput,
                        NotificationType.WARNING);
                // Not caught by the handlers below, so it leaves run and reaches the caller.
                throw new RuntimeException("Unable to generate component");
            }

            CubaNotificationsManager.showNotification(
                    MainResourceBundle.message("SuccessfulMsg.moduleCreated", StringUtil.capitalize(CubaModule.FRONT.getModuleName())),
                    normalizedOutput, NotificationType.INFORMATION);
        } catch (IOException e) {
            // The IOException is reported as an exception event and run returns normally.
            new ExceptionEvent(this, e, "Unable to generate component").post(project);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; no notification is shown in this case.
            Thread.currentThread().interrupt();
        }
    }
}
