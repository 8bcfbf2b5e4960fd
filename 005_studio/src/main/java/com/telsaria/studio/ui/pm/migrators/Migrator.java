/*
 * Defines one migration step: its target version, description, options and migrate action.
 */
package com.telsaria.studio.ui.pm.migrators;

import java.util.Map;

public interface Migrator {
    String getTargetVersion();
    String getDescription();
    Map<String, Boolean> getOptions();
    boolean migrate(String targetVersion, Map<String, Boolean> options);
}
