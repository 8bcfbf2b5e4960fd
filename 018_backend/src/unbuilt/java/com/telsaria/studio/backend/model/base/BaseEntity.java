/*
 * Wraps an entity class found in a base project's libraries as a read-only entity, bound to the
 * BaseProject it came from. getInstance keeps one instance per PsiClass in IntelliJ's cached-value
 * store under KEY, with the class itself as the dependency, so the cached wrapper is rebuilt after
 * that class changes. Data store name and persistence come from the register info that
 * MetadataUtil.findRegister returns for the class within that project. getModel refuses access,
 * while createBaseEntityModel still reaches the inherited model.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.MetadataUtil.EntityRegisterInfo;
import com.intellij.psi.PsiClass;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class BaseEntity extends EntityPsi {

    private final BaseProject baseProject;

    @Deprecated
    public BaseEntity(PsiClass psiClass, BaseProject baseProject) {
        super(psiClass);
        this.baseProject = baseProject;
    }

    public static BaseEntity getInstance(final PsiClass psiClass, BaseProject baseProject) {
        return (BaseEntity) MetadataUtil.ra(() ->
                (EntityPsi)CachedValuesManager.getCachedValue(psiClass, KEY,
                        () -> CachedValueProvider.Result.create(new BaseEntity(psiClass, baseProject), psiClass)));
    }

    @Override
    @Nullable
    public String getDataStoreName() {
        EntityRegisterInfo entityRegisterInfo = MetadataUtil.findRegister(getPsiClass(), baseProject);
        return entityRegisterInfo == null ? null : entityRegisterInfo.getDataStoreName();
    }

    public boolean isCommonDataStore() {
        // A missing register makes getDataStoreName return null, which counts as blank here, so
        // unregistered entities are treated as common.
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
        return MetadataUtil.ra(() -> {
            EntityRegisterInfo entityRegisterInfo = MetadataUtil.findRegister(getPsiClass(), baseProject);
            // Only a register that exists and reports no persistence yields true; with no register
            // the entity counts as persistent.
            return entityRegisterInfo != null && !entityRegisterInfo.isPersistence();
        });
    }

    @Override
    public EntityModel getModel() {
        throw new UnsupportedOperationException("Base entity is read-only");
    }

    public EntityModel createBaseEntityModel(){
        return super.getModel();
    }
}
