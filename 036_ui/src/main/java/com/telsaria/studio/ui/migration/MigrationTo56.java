/*
 * Migrates each module's source tree to target 5.6. A single option, on by default, controls
 * whether every module's source directory is walked with a SourceVersionVisitor given the file
 * writer and a null second argument. Failures of the walk are printed with a shortened root-cause
 * trace, and migrate returns false.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.pm.migrators.Migrator;
import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class MigrationTo56 implements Migrator {

    private Messages messages;
    private Project project;
    private Console notifier;
    private final FileProc fileWriter;

    public MigrationTo56(Messages messages, Project project, Console notifier, FileProc fileWriter) {
        this.messages = messages;
        this.project = project;
        this.notifier = notifier;
        this.fileWriter = fileWriter;
    }

    @Override
    public String getTargetVersion() {
        return "5.6";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_5_6.description");
    }

    /**
     * The label is read from the bundle here and again in migrate, so the two lookups must agree;
     * the one entry starts as true.
     */
    @Override
    public Map<String, Boolean> getOptions() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        map.put(messages.getMessage("migration_5_6.updateXsd"), true);
        return map;
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> selectedOptions) {
        try {
            // The selected-options map must contain this label, because a missing entry unboxes
            // null and ends in the catch with false.
            if (selectedOptions.get(messages.getMessage("migration_5_6.updateXsd"))) {
                walkSrcFiles();
            }
        } catch (Exception e) {
            notifier.println("Error migrating to " + version);
            // Only the innermost cause of the chain is formatted, through truncateStackTrace with
            // 20 and true.
            notifier.printlnHtml(StudioUtils.truncateStackTrace(Throwables.getRootCause(e), 20, true));
            return false;
        }

        return true;
    }

    @SneakyThrows
    private void walkSrcFiles() {
        for (Module module : project.getModules()) {
            Path srcDir = module.getSrcPath();

            Files.walkFileTree(srcDir, new SourceVersionVisitor(fileWriter, null));
        }
    }
}
