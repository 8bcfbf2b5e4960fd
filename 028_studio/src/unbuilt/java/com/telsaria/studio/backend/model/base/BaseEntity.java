/*
 * Wraps an entity class from a base project's library as a read-only EntityPsi. The data store
 * name and the persistence flag come from EntityRegisterService, which is queried afresh on each
 * call for this class within the stored BaseProject. getModel always throws; createBaseEntityModel
 * is the way to obtain the inherited model.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.backend.ed.EntityRegisterService;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Entity of the base project
 *
 */
public class BaseEntity extends EntityPsi {

    private final BaseProject baseProject;

    /**
     * Default constructor
     *
     * @param pc          PsiClass
     */
    @Deprecated
    public BaseEntity(PsiClass pc, BaseProject baseProject) {
        super(pc);
        this.baseProject = baseProject;
    }

    @Nullable
    @Override
    public String getDataStoreName() {
        // Null when the class has no register entry in this base project.
        MetadataUtil.EntityRegisterInfo info = EntityRegisterService.getInstance(getPsiClass().getProject()).findRegister(getPsiClass(), baseProject);
        return info == null ? null : info.getDataStoreName();
    }

    public boolean isCommonDataStore() {
        // True both for a null name, as with an unregistered class, and for a blank one.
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
            MetadataUtil.EntityRegisterInfo info = EntityRegisterService.getInstance(getPsiClass().getProject()).findRegister(getPsiClass(), baseProject);
            // An unregistered class counts as persistent: a null info gives false.
            return info != null && !info.isPersistence();
        });
    }

    @Override
    public EntityModel getModel() {
        throw new UnsupportedOperationException("Base entity is read-only");
    }

    public EntityModel createBaseEntityModel() {
        return super.getModel();
    }
}
