// Stand-in for IntelliJ's com.intellij.openapi.project.ProjectManager (IDE platform, not in
// kotlin-compiler): only the members the callers use. The instance is an application service,
// registered by the host.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ServiceManager;

public abstract class ProjectManager {
    public static ProjectManager getInstance() {
        return ServiceManager.getService(ProjectManager.class);
    }

    public abstract Project getDefaultProject();

    public abstract Project[] getOpenProjects();
}
