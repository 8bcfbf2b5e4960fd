package com.telsaria.studio.ui.pm.migrators;

import java.util.Map;

/**
 * This migrator apply changes to the project.
 */
public interface Migrator {

    String getVersion();

    String getDescription();

    Map<String,Boolean> getConfigDefaults();

    /**
     * A false result means failure, and the later migrators are then skipped.
     */
    boolean migrate(String lastAppliedGrade, Map<String,Boolean> config);
}
