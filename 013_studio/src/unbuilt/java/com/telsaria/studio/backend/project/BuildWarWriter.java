/*
 * Keeps the buildWar task in build.gradle in step with optional app properties. The file is read
 * into a buffer, edited in place with GradleScriptEditor's text operations and written back
 * through the file manager. A non-null AppProperties makes sure the task exists and sets its
 * options; null removes the task.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.AppProperties;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class BuildWarWriter extends GradleScriptEditor {
    private static final String BUILD_WAR_TASK = "buildWar";
    private static final String BUILD_WAR_TEMPLATE = "\n" +
            "task buildWar(type: CubaWarBuilding) {\n" +
            "    appHome = 'app_home'\n" +
            "}\n";

    protected final Project projectModel;
    protected final ProjectFileManager fileWriter;

    public BuildWarWriter(Project projectModel, AstParser parser, ProjectFileManager fileWriter) {
        super(parser);
        this.projectModel = projectModel;
        this.fileWriter = fileWriter;
    }

    public void updateBuildWar(@Nullable AppProperties appProperties) {
        Path input = projectModel.getProjectPaths().getBuildGradle();
        StringBuilder gradle = new StringBuilder(FileUtils2.readFile(input));

        if (appProperties != null) {
            // The template is added only when no buildWar task exists yet, and the null role
            // appends it at the end of the script.
            setPropertyIfPresent(gradle, BUILD_WAR_TASK, BUILD_WAR_TEMPLATE, null);
            addWarOptions(appProperties, gradle);
        } else {
            removeTask(gradle, BUILD_WAR_TASK);
        }

        fileWriter.writeFile(projectModel.getProjectPaths().getBuildGradle(), gradle.toString());
    }

    private void addWarOptions(AppProperties appProperties, StringBuilder gradle) {
        // A null value makes setProperty delete the line: includeJdbcDriver false removes it,
        // while true or null writes "includeJdbcDriver = true". singleWar is inverted, so true
        // removes the line and anything else writes false.
        setProperty(gradle, BUILD_WAR_TASK, "includeJdbcDriver", BooleanUtils.isFalse(appProperties.isIncludeJdbcDriver()) ? null : true);
        setProperty(gradle, BUILD_WAR_TASK, "includeContextXml", BooleanUtils.isFalse(appProperties.isIncludeContextXml()) ? null : true);
        setProperty(gradle, BUILD_WAR_TASK, "singleWar", BooleanUtils.isTrue(appProperties.isSingleWar()) ? null : false);
        setProperty(gradle, BUILD_WAR_TASK, "appProperties", appProperties.getAppProperties());
        setProperty(gradle, BUILD_WAR_TASK, "webXmlPath", appProperties.getWebXml() != null ? FileUtils2.normalizePath(appProperties.getWebXml()) : null);
    }
}
