/*
 * Moves a project to 6.4 by setting gradleVersion in the root build.gradle to 3.1; migrate reports
 * any failure with its root cause and returns false instead of throwing.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileWriter;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public class Migration64 implements Migration {
    private final Messages messages;
    private final Notifier logger;
    private final Project project;
    private final FileWriter fileWriter;

    public Migration64(Messages messages, Notifier logger, Project project, FileWriter fileWriter) {
        this.messages = messages;
        this.logger = logger;
        this.project = project;
        this.fileWriter = fileWriter;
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
    public Map<String, Boolean> getParameters() {
        return Collections.emptyMap();
    }

    @Override public boolean migrate(String version, Map<String, Boolean> options) {
        try {
            updateGradleVersion();
            return true;
        } catch (Exception ex) {
            logger.showError("Error migrating to " + version);
            logger.showDetails(DefaultMessages.formatException(Throwables.getRootCause(ex), 20, true));
            return false;
        }
    }

    private void updateGradleVersion() {
        Path buildGradle = project.getRootModule().getBuildGradle();
        String content = FileContents.read(buildGradle);

        // In $13.1$3, Java takes $1 followed by the literal 3.1, since there are only three
        // groups. So gradleVersion = "2.13" becomes gradleVersion = "3.1", while a three-part
        // version does not match and stays as it is.
        String updated = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+\\.\\d+)(['\"])")
                .matcher(content)
                .replaceAll("$13.1$3");

        // Written back even when the pattern found nothing to replace.
        fileWriter.write(buildGradle, updated);
    }
}
