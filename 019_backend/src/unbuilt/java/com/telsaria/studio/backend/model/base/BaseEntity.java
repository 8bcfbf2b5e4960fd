/*
 * Wraps a PSI class from a base project as a read-only entity. Its data store and persistence
 * answers come from a register lookup keyed by that class and the base project. getModel is
 * blocked, so a model can only be built through createBaseEntityModel.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.backend.ed.EntityRegisterService;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class BaseEntity extends EntityPsi {

    private final BaseProject baseProject;

    @Deprecated
    public BaseEntity(PsiClass psiClass, BaseProject baseProject) {
        super(psiClass);

        this.baseProject = baseProject;
    }

    @Nullable
    @Override
    public String getDataStoreName() {
        MetadataUtil.EntityRegisterInfo entityRegisterInfo = EntityRegisterService.getInstance(getPsiClass().getProject())
                .findRegister(getPsiClass(), baseProject);

        // Returns null when the class has no register entry.
        return entityRegisterInfo == null ? null : entityRegisterInfo.getDataStoreName();
    }

    /**
     * True both when no register entry exists and when the entry's data store name is blank.
     */
    public boolean isCommonDataStore() {
        return StringUtils.isBlank(getDataStoreName());
    }

    public String getBaseProjectId() {
        return baseProject.getArtifactGroup();
    }

    public String getBaseProjectName() {
        return baseProject.getName();
    }

    @Override
    public boolean isNonPersistent() {
        return MetadataUtil.ra((Computable<Boolean>) () -> {
            MetadataUtil.EntityRegisterInfo entityRegisterInfo = EntityRegisterService.getInstance(getPsiClass().getProject())
                    .findRegister(getPsiClass(), baseProject);

            // A missing register entry counts as persistent, so only an entry marked
            // non-persistent makes this true.
            return (entityRegisterInfo != null) && !entityRegisterInfo.isPersistence();
        });

    }

    @Override
    public EntityModel getModel() {
        throw new UnsupportedOperationException("Base entity is read-only");
    }

    public EntityModel createBaseEntityModel() {
        // Calls the inherited getModel directly and so bypasses this class's throwing override.
        return super.getModel();
    }
}
