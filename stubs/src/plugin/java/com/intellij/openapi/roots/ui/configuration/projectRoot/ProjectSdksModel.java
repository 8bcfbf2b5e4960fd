// Stand-in for IntelliJ's com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel (not
// in kotlin-compiler): an editable copy of the JDKs set up in the IDE (ProjectJdkTable) and of the
// project's JDK; reset reads them.
package com.intellij.openapi.roots.ui.configuration.projectRoot;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the IDE's JDKs and the project's JDK as read by reset.
 */
public class ProjectSdksModel {
    private final Map<Sdk, Sdk> projectSdks = new LinkedHashMap<>();
    private Sdk projectSdk;

    public void reset(@Nullable Project project) {
        projectSdks.clear();
        for (Sdk sdk : ProjectJdkTable.getInstance().getAllJdks()) {
            // Maps each JDK to itself, where the IDE's model maps it to an editable clone.
            projectSdks.put(sdk, sdk);
        }
        ProjectRootManager rootManager = project == null ? null : ProjectRootManager.getInstance(project);
        projectSdk = rootManager == null ? null : rootManager.getProjectSdk();
    }

    @NotNull
    public Map<Sdk, Sdk> getProjectSdks() {
        return projectSdks;
    }

    public void addSdk(@NotNull Sdk sdk) {
        projectSdks.put(sdk, sdk);
    }

    @Nullable
    public Sdk getProjectSdk() {
        return projectSdk;
    }

    public void setProjectSdk(@Nullable Sdk projectSdk) {
        this.projectSdk = projectSdk;
    }
}
