/*
 * Moves a project's build script to Gradle 3.1. It rewrites each dotted gradleVersion assignment
 * in build.gradle, writes the file back, refreshes the project manager and then records the new
 * version on the project model. migrate catches any failure, reports it through the configuration
 * store's error and text entries, and returns false instead of throwing.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Migration64 implements Migrator {

    private final Messages messages;
    private final ConfigurationStore reporter;
    private final Project project;
    private final DeploymentService writer;
    private final ProjectManager dependencyManager;

    public Migration64(Messages messages, ConfigurationStore reporter, Project project,
                       DeploymentService writer, ProjectManager dependencyManager) {
        this.messages = messages;
        this.reporter = reporter;
        this.project = project;
        this.writer = writer;
        this.dependencyManager = dependencyManager;
    }

    @Override
    public String getVersion() {
        return "6.4";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_4.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String selectedVersion, Map<String, Boolean> options) {
        try {
            updateGradleVersion();

            return true;
        } catch (Exception e) {
            reporter.addError("Error migrating to " + selectedVersion);
            reporter.addText(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void updateGradleVersion() {
        String NEED_GRADLE_VERSION = "3.1";

        Path buildGradlePath = project.getLayout().getBuildGradle();
        String src = StudioFiles.readString(buildGradlePath);

        // Group 1 holds the key and opening quote, group 2 the version, and group 4 the closing
        // quote. For example, gradleVersion = '2.14' becomes gradleVersion = '3.1'. The version
        // needs at least one dot, so gradleVersion = '3' is left alone, and \b keeps keys such as
        // mygradleVersion from matching.
        Pattern gradleVersionPattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+(\\.\\d+)+)(['\"])");
        Matcher matcher = gradleVersionPattern.matcher(src);

        String content = matcher.replaceAll("$1" + NEED_GRADLE_VERSION+ "$4");
        writer.writeFile(buildGradlePath, content);
        // The refresh is issued only after the rewritten file has been written.
        dependencyManager.refresh();

        // The model is updated last, so if an earlier step throws, the project keeps its old
        // Gradle version.
        project.setGradleVersion(NEED_GRADLE_VERSION);
    }
}
