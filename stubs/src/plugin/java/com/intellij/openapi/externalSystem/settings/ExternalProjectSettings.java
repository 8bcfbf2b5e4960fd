// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.settings.ExternalProjectSettings (not in
// kotlin-compiler): the settings of a linked external project: its path and whether it is re-imported
// on changes.
package com.intellij.openapi.externalSystem.settings;

public abstract class ExternalProjectSettings implements Cloneable {
    private String externalProjectPath;
    private boolean useAutoImport;

    public String getExternalProjectPath() {
        return externalProjectPath;
    }

    public void setExternalProjectPath(String externalProjectPath) {
        this.externalProjectPath = externalProjectPath;
    }

    public boolean isUseAutoImport() {
        return useAutoImport;
    }

    public void setUseAutoImport(boolean useAutoImport) {
        this.useAutoImport = useAutoImport;
    }
}
