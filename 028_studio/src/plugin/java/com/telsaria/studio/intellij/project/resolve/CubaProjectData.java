/*
 * Carries the CUBA model and database artifact model that a project resolve attaches to the
 * external-system data tree, under a key whose processing weight sits one above task data. The
 * setters store whatever each model's copyFrom returns rather than the argument itself.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaModel;
import com.telsaria.studio.intellij.project.resolve.model.CubaModelImpl;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModel;
import com.telsaria.studio.intellij.project.resolve.model.DbArtifactModelImpl;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectKeys;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.ExternalEntityData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaProjectData implements ExternalEntityData {

    // processed right after the task data
    private static final int CUBA_PROCESSING_WEIGHT = ProjectKeys.TASK.getProcessingWeight() + 1;

    @NotNull
    public static final Key<CubaProjectData> KEY = Key.create(CubaProjectData.class, CUBA_PROCESSING_WEIGHT);

    private ProjectSystemId owner;

    private CubaModel cubaModel;
    private DbArtifactModel dbArtifactModel;

    @NotNull
    @Override
    public ProjectSystemId getOwner() {
        return owner;
    }

    public void setOwner(@NotNull ProjectSystemId owner) {
        this.owner = owner;
    }

    @Nullable
    public CubaModel getCubaModel() {
        return cubaModel;
    }

    public void setCubaModel(CubaModel cubaModel) {
        this.cubaModel = CubaModelImpl.copyFrom(cubaModel);
    }

    public DbArtifactModel getDbArtifactModel() {
        return dbArtifactModel;
    }

    public void setDbArtifactModel(DbArtifactModel dbArtifactModel) {
        this.dbArtifactModel = DbArtifactModelImpl.copyFrom(dbArtifactModel);
    }

    /**
     * Hash and equality use only the owner, so two instances holding different models compare
     * equal.
     */
    @Override
    public int hashCode() {
        return owner.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if( obj == this)
        {
            return true;
        }
        if( obj == null || this.getClass() != obj.getClass() )
        {
            return false;
        }

        // The class check above ensures obj is a CubaProjectData, but only its owner is read,
        // through the ExternalEntityData view.
        ExternalEntityData that = (ExternalEntityData)obj;
        return owner.equals(that.getOwner());
    }
}
