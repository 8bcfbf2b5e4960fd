package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.Studio;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.Map;

/**
 * A project migration to one platform version (Migrator_7_0, Migrator_7_1, Migrator_7_2), found by
 * MigrationProcessor through the CUBA_MIGRATOR extension point and keyed by its target version.
 */
public interface Migrator {
    ExtensionPointName<Migrator> CUBA_MIGRATOR = ExtensionPointName.create(Studio.getEpName("migrator"));

    String getTargetVersion();

    /**
     * The text MigrationProcessor shows to the user before the migration runs.
     */
    String getDescription();

    /**
     * Option names with their default values; the user's choices are passed back to migrate.
     */
    Map<String, Boolean> getOptions();

    /**
     * Returns an error message, or null when the migration succeeded.
     */
    String migrate(Project project, String targetVersion, Map<String, Boolean> options);
}
