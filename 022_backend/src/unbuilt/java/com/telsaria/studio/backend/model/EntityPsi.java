/*
 * Presents an entity class from the IDE's code model as an Entity, answering each metadata
 * question from the class's annotations, interfaces and superclass. Instances come from
 * getInstance, which caches one per PsiClass and builds a BaseEntity for a read-only class inside
 * a base project's scope. The class is held through a smart pointer and resolved again by
 * getPsiClass on each call, so answers follow later edits. List and JSON metadata come from the
 * project's EntityCacheProvider, and createModel copies everything into a detached EntityModel.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.MetadataUtil.EntityRegisterInfo;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ClassUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class EntityPsi extends Entity {
    /**
     * A smart pointer rather than the PsiClass itself, so the entity still finds its class after
     * the file is reparsed; not final because replacePsiClass points it at the inserted copy.
     */
    private SmartPsiElementPointer<PsiClass> psiClassPointer;
    /**
     * getInstance stores the cached entity on the PsiClass under this key, so repeated lookups for
     * the same class share one instance until the class changes.
     */
    public static final Key<CachedValue<EntityPsi>> KEY = Key.create(EntityPsi.class.getName() + ":CACHED_KEY");
    private final Project project;
    /**
     * Source of attributes, methods, indexes, views, overrides and design support; looked up once
     * for the entity's project.
     */
    private final EntityCacheProvider cacheProvider;

    /**
     * Protected, so outside the package instances come from getInstance and its cache rather than
     * direct construction.
     */
    protected EntityPsi(PsiClass psiClass) {
        project = psiClass.getProject();
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(project).createSmartPsiElementPointer(psiClass));
        cacheProvider = EntityCacheProvider.getInstance(project);
    }

    /**
     * Synchronized so concurrent calls for the same class do not race while choosing and caching
     * the entity. The cached value depends only on psiClass, so a change to the class drops it and
     * the next call builds a new entity. Example: a read-only class whose file a base project's
     * scope accepts yields a BaseEntity; a writable class, or a read-only one outside every base
     * project's scope, yields a plain EntityPsi.
     */
    public static synchronized EntityPsi getInstance(PsiClass psiClass) {
        return MetadataUtil.ra(() -> CachedValuesManager.getCachedValue(psiClass, KEY, () -> {
                    EntityPsi entity = null;
                    // a read-only class is taken from the base project whose scope contains its file
                    if (!psiClass.isWritable()) {
                        StudioProject studioProject = StudioProject.getInstance(psiClass.getProject());
                        for (BaseProject bp : studioProject.allBaseProjects()) {
                            if (bp.getSearchScope().accept(psiClass.getContainingFile().getVirtualFile())) {
                                entity = new BaseEntity(psiClass, bp);
                                // The first base project whose scope accepts the file wins; later
                                // ones are not checked even if they would also accept it.
                                break;
                            }
                        }
                    }
                    if (entity == null) {
                        entity = new EntityPsi(psiClass);
                    }
                    return CachedValueProvider.Result.create(entity, psiClass);
                }
        ));
    }

    @Override
    @Nullable
    @IgnoreChanges
    public JSONObject getDesignSupport() {
        // Delegated to the cache provider with the freshly resolved class, like the other
        // list-valued getters below.
        return cacheProvider.getDesignSupport(getPsiClass());
    }

    @Override
    public boolean isPersistentEntity() {
        // True only when the class carries javax.persistence.Entity.
        return (boolean) MetadataUtil.ra(() -> MetadataUtil.hasOneOfAnnotations(getPsiClass(),
                "javax.persistence.Entity"));
    }

    @Override
    public boolean isNonPersistent() {
        return (boolean) MetadataUtil.ra(() -> {
            EntityRegisterInfo regInfo = MetadataUtil.findRegister(getPsiClass(), null);
            // A class with no registration info counts as not non-persistent, so both this and
            // isPersistentEntity can be false for the same class.
            return regInfo != null && !regInfo.isPersistence();
        });
    }

    @Override
    public boolean isMappedSuperclass() {
        return (boolean) MetadataUtil.ra(() ->
                CubaAnnotationUtil.findAnnotation(getPsiClass(),
                        new String[]{"javax.persistence.MappedSuperclass"}) != null);
    }

    @Override
    public InheritanceType getInheritanceType() {
        // The class is resolved before the wrapped lambda, so a lost pointer throws here rather
        // than inside it.
        PsiClass psiClass = getPsiClass();
        return MetadataUtil.ra(() -> {
            String typeName = CubaAnnotationUtil.getDeclaredEnumStringValue(psiClass,
                    "javax.persistence.Inheritance",
                    "strategy");
            // A missing strategy gives null rather than a default; otherwise the text must equal
            // an InheritanceType constant name, or valueOf throws IllegalArgumentException.
            return typeName == null ? null : InheritanceType.valueOf(typeName);
        });
    }

    @Override
    public String getDiscriminatorColumnName() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation ann = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.DiscriminatorColumn");
            // null means no discriminator column is declared, which callers can tell apart from a
            // column with the default name.
            if (ann == null) {
                return null;
            }
            String colName = AnnotationUtil.getStringAttributeValue(ann, "name");
            // A missing or blank name falls back to "DTYPE", so a bare DiscriminatorColumn
            // annotation yields "DTYPE".
            return StringUtils.isBlank(colName) ? "DTYPE" : colName;
        });
    }

    @Override
    public DiscriminatorType getDiscriminatorType() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation ann = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.DiscriminatorColumn");
            if (ann == null) {
                return null;
            }
            PsiAnnotationMemberValue value = ann.findAttributeValue("discriminatorType");
            if (value == null) {
                // With no discriminatorType value found, the enum's own default is used.
                return DiscriminatorType.getDefault();
            } else {
                String v = value.getText();
                // The source text is cut after its last dot, so a qualified reference such as
                // Type.VALUE and a bare VALUE both become VALUE; text that names no constant makes
                // valueOf throw.
                return DiscriminatorType.valueOf(v.contains(".") ? StringUtils.substringAfterLast(v, ".") : v);
            }
        });
    }

    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return cacheProvider.getAttributeOverrides(getPsiClass());
    }

    @Override
    public String getPrimaryKeyJoinColumnName() {
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getDeclaredStringAttributeValue(
                        getPsiClass(),
                        "javax.persistence.PrimaryKeyJoinColumn",
                        "name")
        );
    }

    @Override
    public String getPrimaryKeyReferencedColumnName() {
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getDeclaredStringAttributeValue(
                        getPsiClass(),
                        "javax.persistence.PrimaryKeyJoinColumn",
                        "referencedColumnName")
        );

    }

    @Override
    public List<Index> getIndexes() {
        return cacheProvider.getIndexes(getPsiClass());
    }

    @Override
    public List<Index> getUniqueConstraints() {
        return cacheProvider.getUniqueConstraints(getPsiClass());
    }

    @Override
    public List<View> getViews() {
        PsiClass psiClass = getPsiClass();
        return cacheProvider.getViews(psiClass);
    }

    @Override
    @IgnoreChanges
    public List<Enum> getNestedEnums() {
        // Always empty here; nested enums are not collected from the class.
        return Collections.emptyList();
    }

    @Override
    public String getNamePattern() {
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getStringAttributeValue(
                        getPsiClass(),
                        "com.telsaria.chile.core.annotations.NamePattern",
                        "value")
        );
    }

    @Override
    public boolean isEmbeddable() {
        return (boolean) MetadataUtil.ra(() ->
                AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.Embeddable") != null);
    }

    @Override
    public boolean isReplaceParent() {
        return (boolean) MetadataUtil.ra(() ->
                AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.cuba.core.entity.annotation.Extends") != null);
    }

    @Override
    public List<Method> getMethods() {
        return cacheProvider.getMethods(getPsiClass());
    }

    @Override
    public String getFqn() {
        return MetadataUtil.ra(() -> getPsiClass().getQualifiedName());
    }

    @Override
    @Nullable
    public Entity getParent() {
        return MetadataUtil.ra(() -> {
            // Only the direct superclass is checked; if it is not an entity the result is null,
            // even when an entity sits further up the hierarchy.
            PsiClass parent = getPsiClass().getSuperClass();
            if (parent != null && MetadataUtil.isEntity(parent)) {
                // Goes through getInstance, so the parent is the shared cached instance and may
                // itself be a BaseEntity.
                return EntityPsi.getInstance(parent);
            }
            return null;
        });
    }

    @Override
    @Nullable
    public DataStore getDataStore() {
        // Unlike most getters, this one is not wrapped in MetadataUtil.ra.
        return MetadataUtil.getDataStore(getPsiClass());
    }

    @Override
    public String getPackageName() {
        return MetadataUtil.ra(() -> ClassUtil.extractPackageName(getPsiClass().getQualifiedName()));
    }

    @Override
    public String getClassName() {
        return MetadataUtil.ra(() -> getPsiClass().getName());
    }

    @Override
    public String getLabel() {
        return getClassName();
    }

    @Override
    public String getName() {
        return MetadataUtil.ra(() -> {
                    // The name comes from javax.persistence.Entity, or from MetaClass when no
                    // Entity annotation is present; the result is null only when neither is found.
                    PsiAnnotation entityAnnotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.Entity");
                    if (entityAnnotation == null) {
                        entityAnnotation = AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.chile.core.annotations.MetaClass");
                    }
                    return entityAnnotation == null ? null : MetadataUtil.getAttributeValue(entityAnnotation, "name", "");
                }
        );
    }

    @Override
    public String getTable() {
        return MetadataUtil.ra(() -> {
                    PsiAnnotation table = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.Table");
                    // null when the class has no Table annotation.
                    return table == null ? null : MetadataUtil.getAttributeValue(table, "name", "");
                }
        );
    }

    @Override
    public String getDiscriminator() {
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getStringAttributeValue(getPsiClass(),
                        "javax.persistence.DiscriminatorValue",
                        "value")
        );
    }

    @Override
    public boolean isAbstractClass() {
        return (boolean) MetadataUtil.ra(() ->
                getPsiClass().hasModifierProperty(PsiModifier.ABSTRACT)
        );
    }

    @Override
    public List<EntityAttribute> getAttributes() {
        return cacheProvider.getAttributes(getPsiClass());
    }

    @Override
    public boolean isUpdatable() {
        // Each plain flag passes countSuper as false and its Ex counterpart below passes true; for
        // a given interface the two differ only in that argument.
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Updatable", false));
    }

    @Override
    public boolean isCreatable() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Creatable", false));
    }

    @Override
    public boolean isHasUuid() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.HasUuid", false));
    }

    @Override
    public boolean isExtends(Entity base) {
        return (boolean) MetadataUtil.ra(() ->
                MetadataUtil.isDeepInheritor(getPsiClass(), base.getFqn(), true)
        );
    }

    @Override
    public boolean isUpdatableEx() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Updatable", true));
    }

    @Override
    public boolean isCreatableEx() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Creatable", true));
    }

    @Override
    public boolean isHasUuidEx() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.HasUuid", true));
    }

    @Override
    public boolean isSoftDeleteEx() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.SoftDelete", true));
    }

    @Override
    public boolean isVersionedEx() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Versioned", true));
    }

    @Override
    public boolean isSoftDelete() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.SoftDelete", false));
    }

    @Override
    public boolean isVersioned() {
        return (boolean) MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Versioned", false));
    }

    private boolean checkInterface(String className, boolean countSuper) {
        // The third argument is true for every caller; only countSuper varies between the plain
        // and Ex checks.
        return MetadataUtil.isDeepInheritor(getPsiClass(), className, true, countSuper);
    }

    @Override
    public boolean isMetaClass() {
        return (boolean)MetadataUtil.ra(() ->
                AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.chile.core.annotations.MetaClass") != null
        );
    }

    @Override
    public boolean isSystemLevel() {
        return (boolean) MetadataUtil.ra(() ->
                AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.cuba.core.entity.annotation.SystemLevel") != null);
    }

    @Override
    public EntityModel getModel() {
        // Builds a fresh snapshot on every call; nothing is cached, so each call rereads all
        // values.
        return createModel();
    }

    @NotNull
    public PsiClass getPsiClass() {
        // A smart pointer yields null once its class is deleted or cannot be restored; that
        // becomes IllegalStateException, so callers never get null but must expect the exception
        // after the class is gone.
        PsiClass psiClass = MetadataUtil.ra(psiClassPointer::getElement);
        if (psiClass == null) {
            throw new IllegalStateException();
        }
        return psiClass;
    }

    public void replacePsiClass(PsiClass psiClass) {
        // The replacement runs as a write command so it happens under the write lock and is
        // recorded as an undoable command; replace returns the element actually placed in the
        // tree, which may differ from the argument.
        PsiClass inserted = (PsiClass) WriteCommandAction.writeCommandAction(project).compute(() -> getPsiClass().replace(psiClass));
        // The pointer is rebuilt on the inserted element because the old one targeted the class
        // that was just replaced.
        this.psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(project).createSmartPsiElementPointer(inserted));
    }

    /**
     * Copies every property into a standalone EntityModel. Attributes, methods and indexes are
     * rebuilt as new objects and the override map and view list are new containers, so editing the
     * model leaves the provider's cached collections untouched.
     */
    public EntityModel createModel() {
        EntityModel entityModel = new EntityModel();
        entityModel.setName(getName());
        entityModel.setClassName(getClassName());
        entityModel.setDiscriminator(getDiscriminator());
        entityModel.setPackageName(getPackageName());
        entityModel.setDataStore(getDataStore());
        entityModel.setTable(getTable());
        // The parent is stored as the Entity itself, not as a model of it.
        entityModel.setParent(getParent());
        entityModel.setReplaceParent(isReplaceParent());
        entityModel.setDiscriminatorColumnName(getDiscriminatorColumnName());
        entityModel.setDiscriminatorType(getDiscriminatorType());
        entityModel.setPrimaryKeyJoinColumnName(getPrimaryKeyJoinColumnName());
        entityModel.setPrimaryKeyReferencedColumnName(getPrimaryKeyReferencedColumnName());
        entityModel.setInheritanceType(getInheritanceType());
        entityModel.setNamePattern(getNamePattern());
        entityModel.setPersistentEntity(isPersistentEntity());
        entityModel.setNonPersistent(isNonPersistent());
        entityModel.setUpdatable(isUpdatable());
        entityModel.setCreatable(isCreatable());
        entityModel.setHasUuid(isHasUuid());
        entityModel.setSoftDelete(isSoftDelete());
        entityModel.setVersioned(isVersioned());
        entityModel.setEmbeddable(isEmbeddable());
        entityModel.setMappedSuperclass(isMappedSuperclass());
        entityModel.setMetaClass(isMetaClass());
        entityModel.setAbstractClass(isAbstractClass());
        // Copied into a new LinkedHashMap, which keeps the override order and keeps model edits
        // out of the cached map.
        entityModel.setAttributeOverrides(new LinkedHashMap<>(getAttributeOverrides()));
        entityModel.setDesignSupport(getDesignSupport());
        entityModel.setSystemLevel(isSystemLevel());
        // Clearing first means each list ends up holding only the items copied here, whatever the
        // new model started with.
        entityModel.getAttributes().clear();
        for (EntityAttribute attribute : getAttributes()) {
            entityModel.getAttributes().add(new EntityAttributeModel(attribute));
        }
        entityModel.getMethods().clear();
        for (Method method : getMethods()) {
            entityModel.getMethods().add(new Method(method));
        }
        entityModel.getIndexes().clear();
        for (Index index : getIndexes()) {
            // Each index is rebuilt from its name, attribute list and unique flag; the attribute
            // list object is passed as it is.
            entityModel.getIndexes().add(new Index(index.getName(), index.getAttributes(), index.isUnique()));
        }
        entityModel.getUniqueConstraints().clear();
        for (Index index : getUniqueConstraints()) {
            entityModel.getUniqueConstraints().add(new Index(index.getName(), index.getAttributes(), index.isUnique()));
        }
        // A new list, but its View elements are the same objects the cache provider returned.
        entityModel.setViews(new ArrayList<>(getViews()));
        return entityModel;
    }
}
