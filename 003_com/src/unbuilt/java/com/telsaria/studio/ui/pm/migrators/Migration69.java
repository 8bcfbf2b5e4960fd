/*
 * Migrator for project version 6.9 that replaces Tomcat servlet API dependency coordinates in
 * build.gradle with javax.servlet:javax.servlet-api:3.1.0 and writes the file back. Errors are
 * reported through the ConfigurationStore's writeError and writeLine, and make migrate return
 * false. It offers no options.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public class Migration69 implements Migrator {

    private final Messages messages;
    private final Project model;
    private final DeploymentService fileWriter;
    private final ConfigurationStore console;

    public Migration69(Messages messages, Project model, DeploymentService fileWriter,
                       ConfigurationStore console) {
        this.messages = messages;
        this.model = model;
        this.fileWriter = fileWriter;
        this.console = console;
    }

    @Override
    public String getVersion() {
        return "6.9";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_9.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            Path file = model.getFiles().getBuildGradle();
            String content = StudioFiles.readString(file);
            String newContent = rewriteServletApi(content);
            // The file is written back even when no dependency matched.
            fileWriter.write(file, newContent);

            return true;
        } catch (Exception e) {
            console.writeError("Error migrating to " + version);
            console.writeLine(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private String rewriteServletApi(String buildGradle) {
        // Matches a quoted org.apache.tomcat coordinate for tomcat-servlet-api or servlet-api with
        // any version up to the next quote, and keeps the original quote characters through groups
        // 1 and 2; e.g. 'org.apache.tomcat:servlet-api:8.0.1' becomes
        // 'javax.servlet:javax.servlet-api:3.1.0'.
        buildGradle = Pattern.compile("(['\"])org\\.apache\\.tomcat:(?:tomcat-servlet-api|servlet-api):\\S+?(['\"])")
                .matcher(buildGradle).replaceAll("$1javax.servlet:javax.servlet-api:3.1.0$2");

        return buildGradle;
    }
}
