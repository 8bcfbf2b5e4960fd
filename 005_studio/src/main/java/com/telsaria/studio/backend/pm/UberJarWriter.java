/*
 * Edits the project's build.gradle text to match an UberJar model. With a model, it makes sure a
 * buildUberJar task exists and then sets its properties. With null, it removes the task. The file
 * is read into a StringBuilder, edited through the AbstractTaskWriter helpers, and written back
 * once through fileProc. A property that should not be set is passed to updateTaskProperty as
 * null.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.UberJar;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class UberJarWriter extends AbstractTaskWriter {

    /**
     * Task name the helpers use to find the task block in build.gradle.
     */
    private static final String UBER_JAR = "buildUberJar";

    /**
     * The leading newline keeps the appended task apart from the text before it.
     */
    private static final String TASK_UBER_JAR =
            "\n" +
            "task buildUberJar(type: CubaUberJarBuilding) {\n" +
            "}\n";

    protected final Project project;
    protected final FileProc fileProc;

    public UberJarWriter(Project project, AstGenerator astGenerator, FileProc fileProc) {
        super(astGenerator);
        this.project = project;
        this.fileProc = fileProc;
    }

    /**
     * Passing null removes the task, while a model adds or updates it.
     */
    public void addOrUpdateUberJarSettings(@Nullable UberJar uberJar) {
        Path path = project.files().getBuildGradle();
        StringBuilder contents = new StringBuilder(StudioFiles.readString(path));
        if (uberJar != null) {
            // The task is added before its properties are set, so updateTaskProperty can find the
            // block.
            addTaskIfNeeded(contents, UBER_JAR, TASK_UBER_JAR, null);

            updateUberJarProperties(uberJar, contents);

        } else {
            removeTask(contents, UBER_JAR);
        }

        // The whole file is rewritten, even when the edits changed nothing.
        fileProc.writeString(project.files().getBuildGradle(), contents.toString());
    }

    private void updateUberJarProperties(UberJar uberJar, StringBuilder contents) {
        // A blank or null appProperties value passes null.
        updateTaskProperty(contents, UBER_JAR, "appProperties",
                StringUtils.isBlank(uberJar.getAppProperties()) ?
                        null : new StringBuilder(uberJar.getAppProperties()));

        // Custom file paths pass through StudioFiles.toUnix before they are written; null passes
        // null.
        updateTaskProperty(contents, UBER_JAR, "coreJettyEnvPath",
                uberJar.getCustomJettyEnvironmentXml() != null ?
                        StudioFiles.toUnix(uberJar.getCustomJettyEnvironmentXml()) : null);
        // A port of 0 means unset and passes null, as do webPort and portalPort below.
        updateTaskProperty(contents, UBER_JAR, "corePort",
                uberJar.getCorePort() != 0 ?
                        uberJar.getCorePort() : null);
        updateTaskProperty(contents, UBER_JAR, "webPort",
                uberJar.getWebPort() != 0 ?
                        uberJar.getWebPort() : null);
        updateTaskProperty(contents, UBER_JAR, "portalPort",
                uberJar.getPortalPort() != 0 ?
                        uberJar.getPortalPort() : null);
        updateTaskProperty(contents, UBER_JAR, "logbackConfigurationFile",
                uberJar.getLogbackConfigFile() != null ?
                        StudioFiles.toUnix(uberJar.getLogbackConfigFile()) : null);
        // Only true is written; false or null passes null.
        updateTaskProperty(contents, UBER_JAR, "singleJar",
                BooleanUtils.isTrue(uberJar.isSingleUberJar()) ?
                        true : null);
    }
}
