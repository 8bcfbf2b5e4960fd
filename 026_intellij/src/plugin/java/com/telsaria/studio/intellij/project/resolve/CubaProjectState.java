package com.telsaria.studio.intellij.project.resolve;

import com.intellij.openapi.project.Project;

/**
 * The project's CUBA import state (a project service): the CRC of the Gradle build files saved by
 * CubaProjectSyncManager after an import, null while none has been saved.
 */
public class CubaProjectState {

    public Long gradleFilesCRC;

    public static CubaProjectState getInstance(Project project) {
        return project.getService(CubaProjectState.class);
    }
}
