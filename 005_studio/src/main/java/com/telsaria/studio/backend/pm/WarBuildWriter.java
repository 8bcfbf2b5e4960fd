/*
 * Edits the project's build.gradle text to match a WarBuild model. With a model, it makes sure a
 * buildWar task exists and sets its properties. With null, it removes the task. The file is read
 * into a StringBuilder, edited through the AbstractTaskWriter helpers, and written back once
 * through fileProc. The flags are not all handled the same way: some write only true and others
 * write false.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WarBuild;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class WarBuildWriter extends AbstractTaskWriter {

    /**
     * Task name the helpers use to find the task block in build.gradle.
     */
    private static final String BUILD_WAR = "buildWar";

    /**
     * A newly added task starts with an appHome line, which updateTaskProperty then sets from the
     * model.
     */
    private static final String TASK_BUILD_WAR =
            "\n" +
                    "task buildWar(type: CubaWarBuilding) {\n" +
                    "    appHome = 'app_home'\n" +
                    "}\n";

    protected final Project project;
    protected final FileProc fileProc;

    public WarBuildWriter(Project project, AstGenerator astGenerator, FileProc fileProc) {
        super(astGenerator);
        this.project = project;
        this.fileProc = fileProc;
    }

    /**
     * Passing null removes the task, while a model adds or updates it.
     */
    public void addOrUpdateWarBuildSettings(@Nullable WarBuild warBuild) {
        Path path = project.files().getBuildGradle();
        StringBuilder contents = new StringBuilder(StudioFiles.readString(path));
        if (warBuild != null) {
            // The task is added before its properties are set, so updateTaskProperty can find the
            // block.
            addTaskIfNeeded(contents, BUILD_WAR, TASK_BUILD_WAR, null);

            updateWarBuildProperties(warBuild, contents);

        } else {
            removeTask(contents, BUILD_WAR);
        }

        // The whole file is rewritten, even when the edits changed nothing.
        fileProc.writeString(project.files().getBuildGradle(), contents.toString());
    }

    private void updateWarBuildProperties(WarBuild warBuild, StringBuilder contents) {
        Boolean includeJdbcDriver = warBuild.isIncludeJdbcDriver();

        // Null and true both write true; only an explicit false passes null. Example:
        // isFalse(null) is false, so null yields true. includeContextXml below follows the same
        // rule.
        updateTaskProperty(contents, BUILD_WAR, "includeJdbcDriver",
                BooleanUtils.isFalse(includeJdbcDriver) ?
                        null : true);

        Boolean includeContextXml = warBuild.isIncludeContextXml();

        updateTaskProperty(contents, BUILD_WAR, "includeContextXml",
                BooleanUtils.isFalse(includeContextXml) ?
                        null : true);

        Boolean singleWar = warBuild.isSingleWar();

        // Inverted compared with the flags above: only true passes null. Null or false writes
        // false, because isTrue(null) is false.
        updateTaskProperty(contents, BUILD_WAR, "singleWar",
                BooleanUtils.isTrue(singleWar) ?
                        null : false);

        // A blank or null appProperties value passes null.
        updateTaskProperty(contents, BUILD_WAR, "appProperties",
                StringUtils.isBlank(warBuild.getAppProperties()) ?
                        null : new StringBuilder(warBuild.getAppProperties()));

        updateTaskProperty(contents, BUILD_WAR, "webXmlPath",
                warBuild.getWebXml() != null  ?
                        StudioFiles.toUnix(warBuild.getWebXml()) : null);
        // appHome is passed as is, with no null check or path conversion.
        updateTaskProperty(contents, BUILD_WAR, "appHome",
                warBuild.getAppHome());
        updateTaskProperty(contents, BUILD_WAR, "coreContextXmlPath",
                warBuild.getCoreContextXml() != null ?
                        StudioFiles.toUnix(warBuild.getCoreContextXml()) : null);
        // Custom file paths pass through StudioFiles.toUnix before they are written; null passes
        // null.
        updateTaskProperty(contents, BUILD_WAR, "logbackConfigurationFile",
                warBuild.getLogbackConfigFile() != null ?
                        StudioFiles.toUnix(warBuild.getLogbackConfigFile()) : null);
    }
}
