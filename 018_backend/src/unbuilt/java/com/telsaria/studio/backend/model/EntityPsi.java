/*
 * Presents an IntelliJ PSI class as an Entity, so entity metadata is read live from source rather
 * than stored. Each simple getter resolves the class through a smart pointer and reads one JPA or
 * platform annotation, or checks for a supertype, inside MetadataUtil.ra. Heavier collections come
 * from the project's EntityCacheProvider, keyed by the same PsiClass: attributes, methods,
 * indexes, unique constraints, views, attribute overrides and design support. Instances come from
 * getInstance, which caches one per PsiClass and returns a BaseEntity for read-only classes that
 * lie inside a base project's search scope. createModel copies every getter into a detached
 * EntityModel.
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
     * Resolved by getPsiClass on every call and reassigned by replacePsiClass, so it always points
     * at the class the getters should read.
     */
    private SmartPsiElementPointer<PsiClass> psiClassPointer;

    /**
     * Key under which getInstance stores the cached instance on the PsiClass through
     * CachedValuesManager.
     */
    public static final Key<CachedValue<EntityPsi>> KEY = Key.create(EntityPsi.class.getName() + ":CACHED_KEY");

    private final Project project;
    private final EntityCacheProvider cacheProvider;

    /**
     * Protected so callers go through getInstance and share the cached instance; project must be
     * assigned first because the pointer lambda below reads the project field.
     */
    protected EntityPsi(@NotNull PsiClass psiClass) {
        this.project = psiClass.getProject();
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(project).createSmartPsiElementPointer(psiClass));
        cacheProvider = EntityCacheProvider.getInstance(project);
    }

    /**
     * Synchronized on the class, so concurrent callers serialize. The cached value is bound to
     * psiClass as its dependency and is rebuilt after that class changes. For a writable class the
     * result is a plain EntityPsi. For a read-only class it is a BaseEntity for the first base
     * project whose scope accepts the class file.
     */
    @NotNull
    public synchronized static EntityPsi getInstance(@NotNull PsiClass psiClass) {
        EntityPsi entity = MetadataUtil.ra(() -> {
            return CachedValuesManager.getCachedValue(psiClass, KEY, () -> {
                EntityPsi result = null;
                if (!psiClass.isWritable()) {
                    // read-only classes belong to the base project whose search scope contains their file
                    for (BaseProject baseProject : StudioProject.getInstance(psiClass.getProject()).allBaseProjects()) {
                        if (baseProject.getSearchScope().accept(psiClass.getContainingFile().getVirtualFile())) {
                            result = new BaseEntity(psiClass, baseProject);
                            break;
                        }
                    }
                } else {
                    result = new EntityPsi(psiClass);
                }
                // A read-only class whose file no base project accepts still gets a plain
                // EntityPsi, so the result is never null.
                if (result == null) {
                    result = new EntityPsi(psiClass);
                }
                return CachedValueProvider.Result.create(result, psiClass);
            });
        });
        return entity;
    }

    @Override
    @IgnoreChanges
    @Nullable
    public JSONObject getDesignSupport() {
        // Read from the cache provider rather than from annotations, and marked IgnoreChanges.
        return cacheProvider.getDesignSupport(getPsiClass());
    }

    @Override
    public boolean isPersistentEntity() {
        return MetadataUtil.ra(() -> {
            return MetadataUtil.hasOneOfAnnotations(getPsiClass(), "javax.persistence.Entity");
        });
    }

    @Override
    public boolean isNonPersistent() {
        return MetadataUtil.ra(() -> {
            // With no register info the entity counts as not non-persistent: the result is false,
            // not true.
            EntityRegisterInfo info = MetadataUtil.findRegister(getPsiClass(), null);
            return info != null ? !info.isPersistence() : false;
        });
    }

    @Override
    public boolean isMappedSuperclass() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = CubaAnnotationUtil.findAnnotation(getPsiClass(), new String[]{"javax.persistence.MappedSuperclass"});
            return annotation != null;
        });
    }

    @Override
    public InheritanceType getInheritanceType() {
        PsiClass psiClass = getPsiClass();
        return MetadataUtil.ra(() -> {
            // The strategy constant name must match an InheritanceType constant for valueOf;
            // without an Inheritance annotation the result is null.
            String type = CubaAnnotationUtil.getDeclaredEnumStringValue(psiClass, "javax.persistence.Inheritance", "strategy");
            return type != null ? InheritanceType.valueOf(type) : null;
        });
    }

    @Override
    public String getDiscriminatorColumnName() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.DiscriminatorColumn");
            // With no DiscriminatorColumn annotation the result is null. With one whose name is
            // blank or missing the result is "DTYPE". For example, name = "KIND" yields "KIND".
            if (annotation == null) return null;
            String col = AnnotationUtil.getStringAttributeValue(annotation, "name");
            if (StringUtils.isBlank(col))
                return "DTYPE";
            else
                return col;
        });
    }

    @Override
    public DiscriminatorType getDiscriminatorType() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.DiscriminatorColumn");
            if (annotation == null) return null;
            PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue("discriminatorType");
            // When the attribute is absent the enum's own default is used.
            if (attributeValue == null)
                return DiscriminatorType.getDefault();

            // Source text such as "DiscriminatorType.INTEGER" is cut to "INTEGER" before valueOf,
            // while a bare "STRING" is used as written.
            String jpql = attributeValue.getText();
            if (jpql.contains("."))
                jpql = StringUtils.substringAfterLast(jpql, ".");

            return DiscriminatorType.valueOf(jpql);
        });
    }

    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return cacheProvider.getAttributeOverrides(getPsiClass());
    }

    @Override
    public String getPrimaryKeyJoinColumnName() {
        return MetadataUtil.ra(() -> {
            // Reads the name attribute of PrimaryKeyJoinColumn declared on this class; the next
            // getter reads referencedColumnName from the same annotation.
            return CubaAnnotationUtil.getDeclaredStringAttributeValue(getPsiClass(), "javax.persistence.PrimaryKeyJoinColumn", "name");
        });
    }

    @Override
    public String getPrimaryKeyReferencedColumnName() {
        return MetadataUtil.ra(() -> {
            return CubaAnnotationUtil.getDeclaredStringAttributeValue(getPsiClass(), "javax.persistence.PrimaryKeyJoinColumn", "referencedColumnName");
        });
    }

    @NotNull
    @Override
    public List<Index> getIndexes() {
        // Indexes and unique constraints share the Index type but come from two separate cache
        // lookups.
        return cacheProvider.getIndexes(getPsiClass());
    }

    @NotNull
    @Override
    public List<Index> getUniqueConstraints() {
        return cacheProvider.getUniqueConstraints(getPsiClass());
    }

    @NotNull
    @Override
    public List<View> getViews() {
        PsiClass psiClass = getPsiClass();
        return cacheProvider.getViews(psiClass);
    }

    @NotNull
    @Override
    @IgnoreChanges
    public List<Enum> getNestedEnums() {
        // Always an empty list, and marked IgnoreChanges.
        return Collections.emptyList();
    }

    @Override
    public String getNamePattern() {
        return MetadataUtil.ra(() -> {
            return CubaAnnotationUtil.getStringAttributeValue(getPsiClass(), "com.telsaria.chile.core.annotations.NamePattern", "value");
        });
    }

    @Override
    public boolean isEmbeddable() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.Embeddable");
            return annotation != null;
        });
    }

    @Override
    public boolean isReplaceParent() {
        return MetadataUtil.ra(() -> {
            // An Extends annotation on the class is what marks it as replacing its parent.
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.cuba.core.entity.annotation.Extends");
            return annotation != null;
        });
    }

    @NotNull
    @Override
    public List<Method> getMethods() {
        PsiClass psiClass = getPsiClass();
        return cacheProvider.getMethods(psiClass);
    }

    @Override
    public String getFqn() {
        return MetadataUtil.ra(() -> {
            return getPsiClass().getQualifiedName();
        });
    }

    @Override
    @Nullable
    public Entity getParent() {
        return MetadataUtil.ra(() -> {
            // Only a superclass that MetadataUtil.isEntity accepts becomes the parent, taken as
            // its cached instance from getInstance. A class with no superclass, or with a
            // non-entity superclass, yields null.
            PsiClass superClass = getPsiClass().getSuperClass();
            return superClass != null && MetadataUtil.isEntity(superClass) ? getInstance(superClass) : null;
        });
    }

    @Override
    @Nullable
    public DataStore getDataStore() {
        // Unlike most getters this one is not wrapped in MetadataUtil.ra here; getName below is
        // the same.
        return MetadataUtil.getDataStore(getPsiClass());
    }

    @Override
    public String getPackageName() {
        return MetadataUtil.ra(() -> {
            // Derived from the qualified name, for example "com.acme.Customer" gives "com.acme".
            return ClassUtil.extractPackageName(getPsiClass().getQualifiedName());
        });
    }

    @Override
    public String getClassName() {
        return MetadataUtil.ra(() -> {
            return getPsiClass().getName();
        });
    }

    @Override
    public String getLabel() {
        // The label is just the simple class name.
        return getClassName();
    }

    @Override
    public String getName() {
        return MetadataUtil.getEntityName(getPsiClass());
    }

    @Override
    public String getTable() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation psiAnnotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.Table");
            // Null when the class has no Table annotation; "" is passed as the default when the
            // annotation gives no name.
            return (psiAnnotation == null) ? null : (String) MetadataUtil.getAttributeValue(psiAnnotation, "name", "");
        });
    }

    @Override
    public String getDiscriminator() {
        return MetadataUtil.ra(() -> {
            return CubaAnnotationUtil.getStringAttributeValue(getPsiClass(), "javax.persistence.DiscriminatorValue", "value");
        });
    }

    @Override
    public boolean isAbstractClass() {
        return MetadataUtil.ra(() -> {
            return getPsiClass().hasModifierProperty(PsiModifier.ABSTRACT);
        });
    }

    @NotNull
    @Override
    public List<EntityAttribute> getAttributes() {
        return cacheProvider.getAttributes(getPsiClass());
    }

    @Override
    public boolean isUpdatable() {
        return MetadataUtil.ra(() -> {
            // The plain checks pass false as the extended flag to isDeepInheritor, and their Ex
            // counterparts below differ only by passing true.
            return checkInterface("com.telsaria.cuba.core.entity.Updatable", false);
        });
    }

    @Override
    public boolean isCreatable() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.Creatable", false);
        });
    }

    @Override
    public boolean isHasUuid() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.HasUuid", false);
        });
    }

    @Override
    public boolean isExtends(Entity extendsFqn) {
        return MetadataUtil.ra(() -> {
            // Compares by the other entity's qualified name, so only getFqn of the argument is
            // consulted.
            return MetadataUtil.isDeepInheritor(getPsiClass(), extendsFqn.getFqn(), true);
        });
    }

    @Override
    public boolean isUpdatableEx() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.Updatable", true);
        });
    }

    @Override
    public boolean isCreatableEx() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.Creatable", true);
        });
    }

    @Override
    public boolean isHasUuidEx() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.HasUuid", true);
        });
    }

    @Override
    public boolean isSoftDeleteEx() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.SoftDelete", true);
        });
    }

    @Override
    public boolean isVersionedEx() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.Versioned", true);
        });
    }

    @Override
    public boolean isSoftDelete() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.SoftDelete", false);
        });
    }

    @Override
    public boolean isVersioned() {
        return MetadataUtil.ra(() -> {
            return checkInterface("com.telsaria.cuba.core.entity.Versioned", false);
        });
    }

    /**
     * Every caller already runs this inside MetadataUtil.ra, so it adds no wrapper of its own.
     */
    private boolean checkInterface(String intf, boolean extended) {
        return MetadataUtil.isDeepInheritor(getPsiClass(), intf, true, extended);
    }

    @Override
    public boolean isMetaClass() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.chile.core.annotations.MetaClass");
            return annotation != null;
        });
    }

    @Override
    public boolean isSystemLevel() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.cuba.core.entity.annotation.SystemLevel");
            return annotation != null;
        });
    }

    @Override
    public boolean isPublishEntityChangedEvents() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents");
            return annotation != null;
        });
    }

    /**
     * Throws IllegalStateException when the pointer no longer resolves, for example after the
     * class is deleted. Every getter that reads the class inherits that failure.
     */
    @NotNull
    public PsiClass getPsiClass() {
        PsiClass psiClass = MetadataUtil.ra(() -> {
            return psiClassPointer.getElement();
        });
        if (psiClass == null) throw new IllegalStateException();
        return psiClass;
    }

    public void replacePsiClass(PsiClass psiClass) {
        // The replacement runs inside a write command, and the element inserted by replace, not
        // the argument, is what gets kept.
        PsiClass inserted = (PsiClass) WriteCommandAction.writeCommandAction(project).compute(() -> getPsiClass().replace(psiClass));
        // A fresh pointer to the inserted element is needed so later getters read the new class
        // rather than the replaced one.
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(project).createSmartPsiElementPointer(inserted));
    }

    /**
     * Builds a detached snapshot by calling each getter once. Collections are rebuilt into new
     * objects, so edits to the model do not touch the cache provider's lists.
     */
    @Deprecated
    public EntityModel createModel() {
        EntityModel model = new EntityModel();
        model.setName(getName());
        model.setClassName(getClassName());
        model.setDiscriminator(getDiscriminator());
        model.setPackageName(getPackageName());
        model.setDataStore(getDataStore());
        model.setTable(getTable());
        model.setParent(getParent());
        model.setReplaceParent(isReplaceParent());
        model.setDiscriminatorColumnName(getDiscriminatorColumnName());
        model.setDiscriminatorType(getDiscriminatorType());
        model.setPrimaryKeyJoinColumnName(getPrimaryKeyJoinColumnName());
        model.setPrimaryKeyReferencedColumnName(getPrimaryKeyReferencedColumnName());
        model.setInheritanceType(getInheritanceType());
        model.setNamePattern(getNamePattern());
        model.setPersistentEntity(isPersistentEntity());
        model.setNonPersistent(isNonPersistent());
        model.setUpdatable(isUpdatable());
        model.setCreatable(isCreatable());
        model.setHasUuid(isHasUuid());
        model.setSoftDelete(isSoftDelete());
        model.setVersioned(isVersioned());
        model.setEmbeddable(isEmbeddable());
        model.setMappedSuperclass(isMappedSuperclass());
        model.setMetaClass(isMetaClass());
        model.setAbstractClass(isAbstractClass());
        model.setAttributeOverrides(new LinkedHashMap<>(getAttributeOverrides()));
        model.setDesignSupport(getDesignSupport());
        model.setSystemLevel(isSystemLevel());
        // Each model list is cleared before filling so that no entries already present in a new
        // EntityModel are mixed in.
        model.getAttributes().clear();
        for (EntityAttribute attribute : getAttributes()) {
            model.getAttributes().add(new EntityAttributeModel(attribute));
        }
        model.getMethods().clear();
        for (Method method : getMethods()) {
            model.getMethods().add(new Method(method));
        }
        model.getIndexes().clear();
        for (Index index : getIndexes()) {
            // Each index is rebuilt from its name, attribute list and unique flag; the attribute
            // list object is passed as is.
            model.getIndexes().add(new Index(index.getName(), index.getAttributes(), index.isUnique()));
        }
        model.getUniqueConstraints().clear();
        for (Index index : getUniqueConstraints()) {
            model.getUniqueConstraints().add(new Index(index.getName(), index.getAttributes(), index.isUnique()));
        }
        // Shallow copy: the list is new but the View objects are the same.
        model.setViews(new ArrayList<>(getViews()));
        return model;
    }
}
