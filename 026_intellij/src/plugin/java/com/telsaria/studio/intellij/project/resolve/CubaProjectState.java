package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.project.resolve.model.CubaModelImpl;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

/**
 * The project's CUBA import state (a project service): the CRC of the Gradle build files saved by
 * CubaProjectSyncManager after an import, null while none has been saved; the CUBA model of the last
 * successful import and the DB artifact files by group, from which CubaProjectResolver imports the
 * project again without Gradle.
 */
public class CubaProjectState {

    public Long gradleFilesCRC;

    public boolean hasState;

    public CubaModel cubaModelState;

    /**
     * DB artifact file paths by group id.
     */
    public Map<String, String> dbArtifacts = new HashMap<>();

    public static CubaProjectState getInstance(Project project) {
        return project.getService(CubaProjectState.class);
    }

    public boolean hasState() {
        return hasState;
    }

    /**
     * Keeps a copy of the imported model, so later changes of the import's model do not reach it.
     */
    public void setCubaState(CubaModel model) {
        cubaModelState = CubaModelImpl.copyFrom(model);
        hasState = true;
    }
}
