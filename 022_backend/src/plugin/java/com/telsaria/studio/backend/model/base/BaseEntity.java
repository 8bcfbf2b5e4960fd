/*
 * Wraps a PsiClass as an entity that belongs to a BaseProject and cannot be edited through the
 * usual model path. Instances are cached on the PsiClass under EntityPsi.KEY, with the class as
 * the cache dependency, so getInstance rebuilds one only after the class changes. The data store
 * name and the persistence flag are both read from the register info that
 * MetadataUtil.findRegister returns for the class within the base project. createModel is blocked,
 * and createBaseEntityModel is the route to the inherited model builder.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.MetadataUtil.EntityRegisterInfo;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class BaseEntity extends EntityPsi {

    private final BaseProject baseProject;

    /**
     * Prefer getInstance, which hands back the instance cached for the class instead of building a
     * new one on each call.
     */
    @Deprecated
    public BaseEntity(PsiClass psiClass, BaseProject baseProject) {
        super(psiClass);
        this.baseProject = baseProject;
    }

    public static BaseEntity getInstance(PsiClass psiClass, BaseProject baseProject) {
        // The provider runs only when no valid cached value exists, so while the cache is valid
        // the baseProject passed on a later call is ignored and the first one is kept.
        return (BaseEntity) MetadataUtil.ra((Computable<EntityPsi>) ()->CachedValuesManager.getCachedValue(psiClass,
                EntityPsi.KEY, () -> {
                    return CachedValueProvider.Result.create(new BaseEntity(psiClass, baseProject), psiClass);
                }));
    }

    @Override
    @Nullable
    public String getDataStoreName() {
        // No register info for the class gives null, and isCommonDataStore then reports true.
        EntityRegisterInfo entityRegisterInfo = MetadataUtil.findRegister(getPsiClass(), baseProject);
        return entityRegisterInfo == null ? null : entityRegisterInfo.getDataStoreName();
    }

    public boolean isCommonDataStore() {
        // True for a null, empty or whitespace-only name, so entities with no register info count
        // as common.
        return StringUtils.isBlank(this.getDataStoreName());
    }


    public String getBaseProjectId() {
        // The id returned here is the project's artifact group.
        return baseProject.getArtifactGroup();
    }


    public String getBaseProjectName() {
        return this.baseProject.getName();
    }

    @Override
    public boolean isNonPersistent() {
        return MetadataUtil.ra((Computable<Boolean>) ()->{
            EntityRegisterInfo entityRegisterInfo = MetadataUtil.findRegister(getPsiClass(), this.baseProject);
            // An entity with no register info counts as persistent; only a found register with
            // isPersistence false makes it non-persistent.
            return entityRegisterInfo != null && !entityRegisterInfo.isPersistence();
        });

    }

    @Override
    public EntityModel createModel() {
        throw new UnsupportedOperationException("Base entity is read-only");
    }

    /**
     * Skips the throwing override and builds the model with the inherited EntityPsi
     * implementation.
     */
    public EntityModel createBaseEntityModel() {
        return super.createModel();

    }
}
