package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Migration to 5.5. It has one option, on by default, which runs a SourceVersionVisitor with
 * target "5.5" over every module's source directory.
 */
public class MigrationTo55 implements Migration {

    private Messages messages;
    private Project project;
    private Notifier notifier;
    private final FileProc fileWriter;

    public MigrationTo55(Messages messages, Project project, Notifier notifier, FileProc fileWriter) {
        this.messages = messages;
        this.project = project;
        this.notifier = notifier;
        this.fileWriter = fileWriter;
    }

    @Override
    public String getVersion() {
        return "5.5";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_5.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        map.put(messages.getMessage("migration_5_5.updateXsd"), true);
        return map;
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> selectedOptions) {
        try {
            // The option key is the localized message text, so it must match the text put into the
            // map in getOptions.
            if (selectedOptions.get(messages.getMessage("migration_5_5.updateXsd"))) {
                walkSrcFiles();
            }
        } catch (Exception e) {
            notifier.showError("Error migrating to " + version);
            // The root cause is reported rather than the outer wrapper, and false tells the caller
            // the migration did not finish.
            notifier.showDetails(DefaultMessages.formatStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }

        return true;
    }

    @SneakyThrows
    private void walkSrcFiles() {
        for (Module module : project.getModules()) {
            Path srcDir = module.getSrcPath();

            Files.walkFileTree(srcDir, new SourceVersionVisitor(fileWriter, "5.5"));
        }
    }
}
