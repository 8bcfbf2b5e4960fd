// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl
// (not in kotlin-compiler): setupCreatedProject marks a project the wizard created as newly imported.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.model.ExternalSystemDataKeys;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public class ExternalProjectsManagerImpl {
    private ExternalProjectsManagerImpl() {
    }

    @Nullable
    public static Project setupCreatedProject(@Nullable Project project) {
        if (project != null) {
            project.putUserData(ExternalSystemDataKeys.NEWLY_IMPORTED_PROJECT, Boolean.TRUE);
        }
        return project;
    }
}
