/*
 * Upgrades a project to platform version 6.4 by pinning gradleVersion in build.gradle to 3.1,
 * regenerating the Gradle wrapper and recording the version on the project model; migrate reports
 * any failure on the console and returns false.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Migrator_6_4 implements Migrator {

    private final Messages msg;
    private final Console console;

    private final Project project;
    private final FileProc fileProc;
    private final ProjectControl projectControl;

    public Migrator_6_4(Messages msg, Console console, Project project, FileProc fileProc,
                        ProjectControl projectControl) {
        this.msg = msg;
        this.console = console;
        this.project = project;
        this.fileProc = fileProc;
        this.projectControl = projectControl;
    }

    @Override
    public String getTargetVersion() {
        return "6.4";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_4.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        try {
            // The only step; an exception from reading, writing or wrapper creation is caught here
            // and shown as its root cause's truncated stack trace.
            updateBuildGradle();
            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void updateBuildGradle() {
        String gradleVersion = "3.1";

        Path buildGradlePath = project.files().getBuildGradle();
        String contents = StudioFiles.readString(buildGradlePath);

        // Matches a quoted dotted version after gradleVersion =, e.g. gradleVersion = "2.13"
        // becomes gradleVersion = "3.1", with the original quotes and spacing kept by groups 1 and
        // 4; every match in the file is replaced.
        Pattern versionPattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+(\\.\\d+)+)(['\"])");
        Matcher matcher = versionPattern.matcher(contents);
        contents = matcher.replaceAll("$1" +gradleVersion + "$4");

        fileProc.writeString(buildGradlePath, contents);

        // Runs after build.gradle is written, and the model is updated last so it matches the
        // file.
        projectControl.createGradleWrapper();
        project.setGradleVersion(gradleVersion);
    }
}
