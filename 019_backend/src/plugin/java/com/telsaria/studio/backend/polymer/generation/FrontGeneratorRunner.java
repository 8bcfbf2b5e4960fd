package com.telsaria.studio.backend.polymer.generation;

import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.export.ProjectModelExporter;
import com.telsaria.studio.common.model.polymer.PolymerToolingInfo;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds a node command line for the front generator script, runs it in the front module
 * directory, and reports the outcome as an IDE notification.
 */
public class FrontGeneratorRunner {

    private static final Logger log = Logger.getInstance(FrontGeneratorRunner.class);

    public static final String SRC_CUBA_DIR = "src/cuba";

    // generator options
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
     * Runs the Cuba Front Generator to create a new component
     *
     * @param componentName Name of the component to create
     * @param type Type of the component to create
     * @param info Settings of NodeJS and the root of the generator
     * @param componentDir Directory where the generated component will be placed
     * @param answers String representation of the JSON with generator input data
     * @param root Name of the root folder
     */
    public void createComponent(String componentName,
                                GeneratorInfo type,
                                PolymerToolingInfo info,
                                Path componentDir,
                                @Nullable String answers,
                                @Nullable String root) {
        // An option is passed only if the generator's declared options contain its key. Otherwise
        // the value stays null and run() leaves the flag out.
        String model = type.getOptions().containsKey(MODEL_OPTION)
                ? FrontDesignHelper.getFrontModuleModelPath(project).toString()
                : null;

        String dest = type.getOptions().containsKey(DEST_OPTION) ? componentDir.toAbsolutePath().toString() : null;

        // Answers are sent as a single Base64 argument so the JSON needs no quoting. The bytes
        // use UTF-8.
        String encodedAnswers = answers != null && type.getOptions().containsKey(ANSWERS_OPTION)
                ? Base64.encodeBase64String(answers.getBytes(StandardCharsets.UTF_8))
                : null;

        String dirShift = root != null && type.getOptions().containsKey(DIR_SHIFT_OPTION)
                ? root
                : null;

        run(info, componentName, type.getName(), model, dest, encodedAnswers, dirShift,
                "SuccessfulMsg.componentCreated", "Unable to generate component");
    }

    /**
     * Runs the Cuba Front Generator
     *
     * @param info Settings of NodeJS and the root of the generator
     * @param componentName Name of the component to create
     * @param schema Type of the component to create
     * @param model Path to JSON with the data model
     * @param dest Destination to create the generated code in
     * @param answers String representation of the JSON with generator input data
     * @param root Name of the root folder
     * @param successfulMsg Message printed when the generator was run successfully
     * @param errorMsg Message printed when the generator failed
     */
    private void run(PolymerToolingInfo info,
                            String componentName,
                            String schema,
                            @Nullable String model,
                            @Nullable String dest,
                            @Nullable String answers,
                            @Nullable String root,
                            String successfulMsg,
                            String errorMsg) {

        List<String> arguments = new ArrayList<>();
        arguments.add(info.getNodeExec());
        arguments.add(FrontDesignHelper.getFrontModulePath(project) +
                "/generation/node_modules/@cuba-platform/front-generator/bin/gen-cuba-front");
        // First argument is "name:schema". For example, updateTSModel passes "sdk:all".
        arguments.add(componentName + ":" + schema);    // name of component to generate
        // Each flag is added only when its value is non-null. Flag and value are added as two
        // separate arguments.
        if (model != null) {
            arguments.add("--model");
            arguments.add(model);
        }

        if (dest != null) {
            arguments.add("--dest");
            arguments.add(dest);
        }

        if (answers != null) {
            arguments.add("--answers");
            arguments.add(answers);
        }

        if (root != null) {
            arguments.add("--dirShift");
            arguments.add(root);
        }

        startProcess(arguments, successfulMsg, errorMsg);
    }

    private void startProcess(List<String> generatorOptions, String successfulMsg, String errorMsg) {
        Path basePath = FrontDesignHelper.getFrontModulePath(project);
        try {
            List<String> arguments = generatorOptions;

            // On Mac each argument is single-quoted and the whole line goes to bash -c as one
            // string. This must happen before the ProcessBuilder is created from the list.
            if (SystemInfo.isMac) {
                // On Mac the generator is run through bash
                String command = StreamEx.of(arguments).map(FrontGeneratorRunner::shellQuote).joining(" ");
                arguments = Arrays.asList("bash", "-c", command);
            }

            ProcessBuilder pb = new ProcessBuilder(arguments)
                    .directory(basePath.toFile())
                    .redirectErrorStream(true);

            // The existing PATH is kept and /usr/local/bin is appended last. If PATH is unset or
            // empty, the result is just "/usr/local/bin", with no leading colon.
            if (SystemInfo.isMac) {
                // add /usr/local/bin to PATH so that node and npm can be found

                String initialPath = StringUtils.defaultString(pb.environment().get("PATH"));
                if (!initialPath.isEmpty()) {
                    initialPath += ":";
                }

                String path = initialPath + "/usr/local/bin";
                pb.environment().put("PATH", path);
            }

            log.info(String.format("startProcess: %s", commandToString(pb)));

            Process npmProcess = pb.start();

            // stderr is merged into stdout, and output is read to the end before waitFor. This
            // drains both streams, so the child cannot block on a full pipe.
            byte[] bytes = ByteStreams.toByteArray(npmProcess.getInputStream());
            int exitCode = npmProcess.waitFor();

            String output = new String(bytes);

            // Only exit code 0 counts as success. Any other code shows the captured output, then
            // throws a RuntimeException that the catch blocks below do not handle, so it reaches
            // the caller.
            if (exitCode == 0) {
                CubaNotificationsManager.showNotification(MainResourceBundle.message(successfulMsg, "Frontend"), null,
                        NotificationType.INFORMATION);
            } else {
                CubaNotificationsManager.showNotification("Error running front generator",
                        output, NotificationType.WARNING);

                throw new RuntimeException(errorMsg);
            }
        } catch (IOException e) {
            // I/O failures are posted as an ExceptionEvent and not rethrown.
            new ExceptionEvent(this, e, errorMsg).post(project);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. No notification is shown in this case.
            Thread.currentThread().interrupt();
        }
    }

    // wraps an argument in single quotes so that bash passes it unchanged
    private static String shellQuote(String argument) {
        // Each embedded quote closes, escapes and reopens the quoting: it's becomes 'it'\''s'. A
        // null argument becomes 'null'.
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }

    public void updateJsonModel(@Nullable String module, @Nullable String entity) {
        DumbService.getInstance(project).runReadActionInSmartMode(() ->
                modelExporter.exportModel(FrontDesignHelper.getFrontModuleModelPath(project), module, entity)
        );
    }

    public void updateTSModel(PolymerToolingInfo info) {
        // The JSON model is exported first because the sdk run below reads that file through
        // --model.
        updateJsonModel(null, null);

        // generate TS model
        run(info, "sdk", "all", FrontDesignHelper.getFrontModuleModelPath(project).toString(),
                FrontDesignHelper.getFrontModulePath(project) + "/" + SRC_CUBA_DIR, null, null,
                "SuccessfulMsg.modelUpdated",
                "Unable to update frontend model");
    }

    /**
     * Arguments are joined with spaces and no quoting, so this text is only for the log.
     */
    private String commandToString(ProcessBuilder pb) {
        return StringUtils.join(pb.command().toArray(), " ");
    }
}
