/*
 * Runs the front generator as an external Node process in the front module folder and reports the
 * result as IDE notifications. createComponent and updateTSModel both build arguments through run,
 * which places the Node executable, the generator script and "type:name" first, followed by
 * optional "--option value" pairs. startProcess then executes the command and waits for it.
 * updateTSModel first exports the JSON project model with updateJsonModel, and then runs the sdk
 * generator, which reads that file.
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
import org.apache.commons.lang.StringUtils;

public class FrontGeneratorRunner {

    private static final Logger log = Logger.getInstance(FrontGeneratorRunner.class);

    /**
     * Relative to the front module path; updateTSModel writes the sdk output there.
     */
    public static final String SRC_CUBA_DIR = "src/cuba";

    /**
     * Each option name serves both as a key checked in the generator's declared options and, after
     * "--", as the command-line flag.
     */
    private static final String MODEL_OPTION = "model";
    private static final String DEST_OPTION = "dest";
    public static final String ANSWERS_OPTION = "answers";
    private static final String DIR_SHIFT_OPTION = "dirShift";

    private Project project;
    private ProjectModelExporter modelExporter;

    public FrontGeneratorRunner(Project project) {
        this.project = project;
        this.modelExporter = ProjectModelExporter.getInstance(project);
    }

    public static FrontGeneratorRunner getInstance(Project project) {
        return ServiceManager.getService(project, FrontGeneratorRunner.class);
    }

    public void createComponent(
            String type,
            GeneratorInfo componentGenerator,
            PolymerToolingInfo toolingInfo,
            Path destPath,
            @Nullable String answersString,
            @Nullable String dirShift
    ) {
        // An argument is passed only when the generator declares the matching option; answers and
        // dirShift also need a non-null input.
        String modelArg = componentGenerator.getOptions().containsKey(MODEL_OPTION)
                ? FrontDesignHelper.getFrontModuleModelPath(project).toString()
                : null;
        String destArg = componentGenerator.getOptions().containsKey(DEST_OPTION)
                ? destPath.toAbsolutePath().toString()
                : null;
        // Answers are Base64-encoded into a single token. The bytes use UTF-8.
        String answersArg = (answersString != null) && componentGenerator.getOptions().containsKey(ANSWERS_OPTION)
                ? Base64.encodeBase64String(answersString.getBytes(StandardCharsets.UTF_8))
                : null;
        String dirShiftArg = (dirShift != null) && componentGenerator.getOptions().containsKey(DIR_SHIFT_OPTION)
                ? dirShift
                : null;

        run(toolingInfo, type, componentGenerator.getName(), modelArg, destArg, answersArg,
                dirShiftArg,
                "SuccessfulMsg.componentCreated", "Unable to generate component");
    }

    private void run(
            PolymerToolingInfo toolingInfo,
            String generatorType, String generatorName,
            @Nullable String modelArg, @Nullable String destArg, @Nullable String answersArg, @Nullable String dirShiftArg,
            String successKey, String errorKey
    ) {
        List<String> arguments = new ArrayList<>();

        arguments.add(toolingInfo.getNodeExec());
        // The generator script is expected inside the npm packages installed under the front
        // module's generation folder.
        arguments.add(FrontDesignHelper.getFrontModulePath(project) + "/" + FrontDesignHelper.GENERATION_DIR + "/node_modules/@cuba-platform/front-generator/bin/gen-cuba-front");
        arguments.add(generatorType + ":" + generatorName);

        // The optional flags are always appended in the same order: model, dest, answers, then
        // dirShift.
        if (modelArg != null) {
            arguments.add("--" + MODEL_OPTION);
            arguments.add(modelArg);
        }

        if (destArg != null) {
            arguments.add("--" + DEST_OPTION);
            arguments.add(destArg);
        }

        if (answersArg != null) {
            arguments.add("--" + ANSWERS_OPTION);
            arguments.add(answersArg);
        }

        if (dirShiftArg != null) {
            arguments.add("--" + DIR_SHIFT_OPTION);
            arguments.add(dirShiftArg);
        }

        startProcess(arguments, successKey, errorKey);
    }


    private void startProcess(List<String> list, String successKey, String errorKey) {
        Path frontModulePath = FrontDesignHelper.getFrontModulePath(project);
        try {
            if (SystemInfo.isMac) {
                // On macOS the whole argument list becomes a single quoted string run by "bash
                // -c".
                String cmd = StreamEx.of(list).map(FrontGeneratorRunner::shellQuote).joining(" ");
                list = Arrays.asList("bash", "-c", cmd);
            }

            ProcessBuilder procBuilder = new ProcessBuilder(list).directory(frontModulePath.toFile())
                    .redirectErrorStream(true);

            if (SystemInfo.isMac) {
                String path = StringUtils.defaultString(procBuilder.environment().get("PATH"));
                // Appends /usr/local/bin to any existing PATH, so "/usr/bin" becomes
                // "/usr/bin:/usr/local/bin" and an empty PATH becomes "/usr/local/bin".
                if (!path.isEmpty()) {
                    path += ":";
                }
                path += "/usr/local/bin";
                procBuilder.environment().put("PATH", path);
            }

            log.info(String.format("startProcess: %s", commandToString(procBuilder)));

            Process process = procBuilder.start();
            // Stderr is merged into stdout, and all output is read before waitFor, so the process
            // cannot stall on a full pipe.
            byte[] consoleOutputBytes = ByteStreams.toByteArray(process.getInputStream());
            int exitCode = process.waitFor();
            String consoleOutput = new String(consoleOutputBytes);

            if (exitCode != 0) {
                CubaNotificationsManager.showNotification(
                        "Error running front generator",
                        consoleOutput,
                        NotificationType.WARNING
                );
                // This exception carries the error key and is not caught by the handlers below, so
                // it reaches the caller after the warning is shown.
                throw new RuntimeException(errorKey);
            } else {
                CubaNotificationsManager.showNotification(
                        MainResourceBundle.message(successKey, "Frontend"),
                        null,
                        NotificationType.INFORMATION
                );
            }

        } catch (IOException e) {
            // An IOException, for example when the process cannot start, is posted as a project
            // event rather than thrown.
            new ExceptionEvent(this, e, errorKey)
                    .post(project);
        } catch (InterruptedException e) {
            // Interruption restores the thread's interrupt flag and shows no notification.
            Thread.currentThread().interrupt();
        }

    }

    // wraps an argument in single quotes so bash takes it literally
    private static String shellQuote(String argument) {
        // A null argument becomes '' and an embedded quote is closed, escaped and reopened, so
        // "it's" becomes 'it'\''s'.
        return "'" + StringUtils.replace(StringUtils.defaultString(argument), "'", "'\\''") + "'";
    }

    public void updateJsonModel(@Nullable String modulesFilter, @Nullable String entityFilter) {
        DumbService dumbService = DumbService.getInstance(project);
        // The export waits until indexing finishes, then runs under a read lock; null filters are
        // passed through unchanged.
        dumbService.runReadActionInSmartMode(() -> modelExporter.exportModel(
                FrontDesignHelper.getFrontModuleModelPath(project),
                modulesFilter,
                entityFilter)
        );
    }

    public void updateTSModel(PolymerToolingInfo toolingInfo) {
        // Passing null filters exports the full model before the sdk generator reads it.
        updateJsonModel(null, null);

        run(
                toolingInfo,
                "sdk", "all",
                FrontDesignHelper.getFrontModuleModelPath(project).toString(),
                FrontDesignHelper.getFrontModulePath(project) + "/" + SRC_CUBA_DIR,
                null, null,
                "SuccessfulMsg.modelUpdated", "Unable to update frontend model"
        );
    }

    private String commandToString(ProcessBuilder builder) {
        // Arguments are joined with spaces and left unquoted, so the text is only for the log and
        // cannot be run as is.
        return StringUtils.join(builder.command().toArray(), " ");
    }

}
