/*
 * Runs the Node-based front generator for a project. run first exports the project model as JSON
 * into the front module's generation directory, under a smart-mode read action. It then assembles
 * a node command line naming the generator script, the command with the generator, and only the
 * options the generator declares. The process runs in the front module directory with stderr
 * merged into stdout, and its exit code selects either a warning notification followed by a
 * RuntimeException or a success notification.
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
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class FrontGeneratorRunner {

    /**
     * Directory inside the front module that holds both the exported model file and the
     * node_modules containing the generator script.
     */
    public static final String GENERATION_DIR = "generation";
    public static final String PROJECT_MODEL_FILE_NAME = "projectModel.json";

    /**
     * These option names are checked as keys in the generator's declared options and are also
     * passed on the command line as --name flags.
     */
    private static final String MODEL_OPTION = "model";
    private static final String DEST_OPTION = "dest";
    public static final String ANSWERS_OPTION = "answers";
    private static final String DIR_SHIFT_OPTION = "dirShift";

    private Project project;
    private ProjectModelExporter modelExporter;

    public FrontGeneratorRunner(Project project) {
        this.project = project;
        modelExporter = ProjectModelExporter.getInstance(project);
    }

    public static FrontGeneratorRunner getInstance(Project project) {
        return ServiceManager.getService(project, FrontGeneratorRunner.class);
    }

    /**
     * Convenience overload that passes null answers and dirShift, so those two flags are never
     * added.
     */
    public void run(String command, GeneratorInfo generatorInfo, PolymerToolingInfo toolingInfo,
                    Path destPath){
        run(command, generatorInfo, toolingInfo, destPath, null, null);
    }

    public void run(String command, GeneratorInfo generatorInfo, PolymerToolingInfo toolingInfo,
                    Path destPath, @Nullable String answers, @Nullable String dirShift) {
        Path frontModulePath = FrontDesignHelper.getFrontModulePath(project);
        Path modelPath = frontModulePath.resolve(Paths.get(GENERATION_DIR, PROJECT_MODEL_FILE_NAME));
        // runReadActionInSmartMode waits until indexing has finished before exporting. The model
        // file must exist before the generator starts, because --model points at it.
        DumbService.getInstance(project).runReadActionInSmartMode(() -> {
            modelExporter.exportModel(modelPath);
        });

        List<String> args = new ArrayList<>();
        args.add(toolingInfo.getNodeExec());
        args.add(frontModulePath + "/" + GENERATION_DIR +"/node_modules/@cuba-platform/front-generator/bin/gen-cuba-front");
        // For example, command "add" with generator name "entity" gives the argument "add:entity".
        args.add(command + ":" + generatorInfo.getName());

        if (generatorInfo.getOptions().containsKey(MODEL_OPTION)) {
            args.add("--" + MODEL_OPTION);
            args.add(modelPath.toString());
        }

        if (generatorInfo.getOptions().containsKey(DEST_OPTION)) {
            args.add("--" + DEST_OPTION);
            args.add(destPath.toAbsolutePath().toString());
        }

        if (answers != null && generatorInfo.getOptions().containsKey(ANSWERS_OPTION)) {
            args.add("--" + ANSWERS_OPTION);
            // Base64 of the UTF-8 bytes turns any text, including quotes and newlines, into a
            // single argument made only of letters, digits, +, / and =.
            args.add(Base64.encodeBase64String(answers.getBytes(StandardCharsets.UTF_8)));
        }

        if (dirShift != null && generatorInfo.getOptions().containsKey(DIR_SHIFT_OPTION)) {
            args.add("--" + DIR_SHIFT_OPTION);
            args.add(dirShift);
        }

        try {
            if (SystemInfo.isMac) {
                // each argument is single-quoted so bash passes it through unchanged
                String commandLine = StreamEx.of(args)
                        .map(arg -> "'" + arg.replace("'", "'\\''") + "'")
                        .joining(" ");
                // Each ' inside an argument becomes '\'' before wrapping, so it's becomes
                // 'it'\''s'. The joined line then replaces args as the single script passed to
                // bash -c.
                args = Arrays.asList("bash", "-c", commandLine);
            }

            ProcessBuilder builder = new ProcessBuilder(args)
                    .directory(frontModulePath.toFile())
                    .redirectErrorStream(true);
            // On macOS, /usr/local/bin is appended to the inherited PATH, with a colon only when
            // PATH is non-empty: /usr/bin becomes /usr/bin:/usr/local/bin, while an unset PATH
            // becomes just /usr/local/bin.
            if (SystemInfo.isMac) {
                String pathValue = StringUtils.defaultString(builder.environment().get("PATH"));
                if (!pathValue.isEmpty()) {
                    pathValue += ":";
                }
                String newPath = pathValue + "/usr/local/bin";
                builder.environment().put("PATH", newPath);
            }

            Process process = builder.start();

            // The merged output is read to the end before waitFor, so the child cannot block on a
            // full pipe while this thread waits. The bytes are decoded with the platform default
            // charset.
            byte[] outputBytes = ByteStreams.toByteArray(process.getInputStream());
            int waitFor = process.waitFor();
            String output = new String(outputBytes);
            // A non-zero exit shows the captured output as a warning and then throws. That
            // RuntimeException is not caught by the handlers below and reaches the caller.
            if (waitFor != 0) {
                CubaNotificationsManager.showNotification("Error running front generator",
                        output,
                        NotificationType.WARNING);
                throw new RuntimeException("Unable to generate component");
            } else {
                CubaNotificationsManager.showNotification(MainResourceBundle.message("SuccessfulMsg.moduleCreated",
                        StringUtil.capitalize(CubaModule.FRONT.getModuleName())),
                        null, NotificationType.INFORMATION);
            }

        } catch (IOException e) {
            // Failures to start the process or to read its output are posted as an ExceptionEvent
            // instead of propagating.
            new ExceptionEvent(this, e, "Unable to generate component").post(project);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; no notification is shown in this case.
            Thread.currentThread().interrupt();
        }
    }

}
