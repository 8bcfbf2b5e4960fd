/*
 * Upgrades a project to version 6.4 by rewriting the gradleVersion assignment in the root
 * build.gradle to 3.1. Any failure is reported through the notifier, and migrate returns false
 * instead of throwing.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Migration64 implements Migration {

    private final Messages messages;

    private final Notifier reporter;

    private final Project project;

    private final FileService fileStore;

    public Migration64(Messages messages, Notifier reporter, Project project, FileService fileStore) {
        this.messages = messages;
        this.reporter = reporter;
        this.project = project;
        this.fileStore = fileStore;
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
    public boolean migrate(String baseVersion, Map<String, Boolean> parameters) {
        try {
            updateGradleVersion();
            return true;
        } catch (Exception e) {
            reporter.show("Error migrating to " + baseVersion);
            reporter.showDetails(CaptionFormatter.format(Throwables.getRootCause(e), 20, true));
            return false;
        }
    }

    private void updateGradleVersion() {
        Path buildGradlePath = project.getBaseProject().getBuildGradle();
        String contents = FileUtils2.readText(buildGradlePath);

        // Group 1 is gradleVersion with the equals sign and opening quote, group 2 a two-part
        // version, and group 3 the closing quote, so three-part versions do not match.
        Pattern pattern = Pattern.compile("(\\bgradleVersion\\s*?=\\s*?['\"])(\\d+\\.\\d+)(['\"])");
        Matcher matcher = pattern.matcher(contents);
        // Because only three groups exist, $13 resolves to group 1 followed by the literal 3, so
        // gradleVersion = "2.13" becomes gradleVersion = "3.1". The file is rewritten even without
        // a match.
        contents = matcher.replaceAll("$13.1$3");

        fileStore.write(buildGradlePath, contents);
    }
}
