package com.telsaria.studio.intellij.project.importing;

/**
 * The settings control of the CUBA import wizard: the linked Gradle project's path and whether the
 * project format panel shows.
 */
public class CubaImportFromGradleControl {

    private String linkedProjectPath;
    private boolean showProjectFormatPanel = true;

    public void setShowProjectFormatPanel(boolean showProjectFormatPanel) {
        this.showProjectFormatPanel = showProjectFormatPanel;
    }

    /**
     * Drops the linked path, so the wizard starts without one.
     */
    public void reset() {
        linkedProjectPath = null;
    }

    public void setLinkedProjectPath(String linkedProjectPath) {
        this.linkedProjectPath = linkedProjectPath;
    }
}
