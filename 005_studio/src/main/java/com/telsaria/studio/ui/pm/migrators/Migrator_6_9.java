/*
 * Upgrades a project to 6.9 by replacing Tomcat servlet API dependency coordinates in build.gradle
 * with javax.servlet:javax.servlet-api:3.1.0. migrate reads the file, rewrites it and writes it
 * back. Any exception is printed to the console and makes migrate return false.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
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

public class Migrator_6_9 implements Migrator {

    private final Messages msg;

    private final Project project;
    private final FileProc fileProc;
    private final Console console;

    public Migrator_6_9(Messages msg, Project project, FileProc fileProc, Console console) {
        this.msg = msg;
        this.project = project;
        this.fileProc = fileProc;
        this.console = console;
    }

    @Override
    public String getTargetVersion() {
        return "6.9";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_9.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        try {
            Path buildGradlePath = project.files().getBuildGradle();
            String contents = StudioFiles.readString(buildGradlePath);

            contents = updateServletApi(contents);

            // The file is written even when no coordinate was replaced.
            fileProc.writeString(buildGradlePath, contents);

            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private String updateServletApi(String contents) {
        // Groups 1 and 2 keep the original quote characters, and \S+? stops at the next quote. For
        // example, 'org.apache.tomcat:tomcat-servlet-api:8.0.24' becomes
        // 'javax.servlet:javax.servlet-api:3.1.0', and the plain servlet-api artifact is replaced
        // the same way.
        Pattern pattern = Pattern.compile("(['\"])org\\.apache\\.tomcat:(?:tomcat-servlet-api|servlet-api):\\S+?(['\"])");
        Matcher matcher = pattern.matcher(contents);
        return matcher.replaceAll("$1javax.servlet:javax.servlet-api:3.1.0$2");
    }
}
