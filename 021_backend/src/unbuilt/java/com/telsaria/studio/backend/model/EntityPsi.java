/*
 * Presents an entity class from the IDE's code model as an Entity by reading its annotations,
 * superclass and inherited interfaces when asked, so the annotation-based getters read the class
 * on every call. The class is held through a smart pointer and reached only via getPsiClass, which
 * may hand back a substitute from EntityPsiClassResolver. Attribute, method, index, view, override
 * and design-support lists are delegated to the project's EntityCacheProvider. getInstance hands
 * out one cached wrapper per class, and createModel copies everything into a detached EntityModel.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.EntityRegisterService;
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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class EntityPsi extends Entity {

    public static final Key<CachedValue<EntityPsi>> KEY = Key.create(EntityPsi.class.getName() + ":CACHED_KEY");

    private final Project project;
    private final EntityCacheProvider cacheProvider;

    /**
     * Not final because replacePsiClass repoints it at the inserted copy.
     */
    private SmartPsiElementPointer<PsiClass> psiClassPointer;

    /**
     * Subclassed by BaseEntity, which getInstance creates for classes found in a base project.
     */
    protected EntityPsi(@NotNull PsiClass psiClass) {
        project = psiClass.getProject();
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(project).createSmartPsiElementPointer(psiClass));
        cacheProvider = EntityCacheProvider.getInstance(project);
    }

    @NotNull
    public static EntityPsi getInstance(@NotNull PsiClass psiClass) {
        // The wrapper is cached on the class itself and rebuilt when one of the dependencies
        // passed with the result, the class's navigation element and the studio project, reports a
        // change, so repeated calls for an unchanged class return the same object.
        return MetadataUtil.ra(() -> CachedValuesManager.getCachedValue(psiClass, () -> {
            StudioProject studioProject = StudioProject.getInstance(psiClass.getProject());
            EntityPsi entityPsi = null;
            // read-only classes may come from a base project
            if (!psiClass.isWritable()) {
                // The first base project whose search scope holds the class's file wins, and the
                // loop stops there.
                for (BaseProject baseProject : studioProject.allBaseProjects()) {
                    if (baseProject.getSearchScope().accept(psiClass.getContainingFile().getVirtualFile())) {
                        entityPsi = new BaseEntity(psiClass, baseProject);
                        break;
                    }
                }
            } else
                entityPsi = new EntityPsi(psiClass);
            // Reached with null only for a read-only class that no base project's scope contains.
            if (entityPsi == null) {
                entityPsi = new EntityPsi(psiClass);
            }
            return CachedValueProvider.Result.create(entityPsi, psiClass.getNavigationElement(), studioProject);
        }));
    }

    @Override
    @Nullable
    public JSONObject getDesignSupport() {
        return cacheProvider.getDesignSupport(getPsiClass());
    }

    @Override
    public boolean isPersistentEntity() {
        // True only when MetadataUtil.hasOneOfAnnotations finds the persistence Entity annotation
        // on the class.
        return MetadataUtil.ra(() -> MetadataUtil.hasOneOfAnnotations(getPsiClass(), "javax.persistence.Entity"));
    }

    @Override
    public boolean isNonPersistent() {
        return MetadataUtil.ra(() -> {
            // An unregistered class yields false; only a registration that is found and not marked
            // persistent yields true.
            EntityRegisterInfo info = EntityRegisterService.getInstance(project).findRegister(getPsiClass(), null);
            return info != null && !info.isPersistence();
        });
    }

    @Override
    public boolean isMappedSuperclass() {
        return MetadataUtil.ra(() -> CubaAnnotationUtil.findAnnotation(getPsiClass(), new String[]{"javax.persistence.MappedSuperclass"}) != null);
    }

    @Override
    public InheritanceType getInheritanceType() {
        final PsiClass psiClass = getPsiClass();
        // The class is fetched before the lambda; null comes back when the helper finds no
        // strategy value, otherwise the text must match an InheritanceType constant name.
        return MetadataUtil.ra(() -> {
            String declaredEnumStringValue = CubaAnnotationUtil.getDeclaredEnumStringValue(psiClass, "javax.persistence.Inheritance", "strategy");
            return (declaredEnumStringValue == null) ? null : InheritanceType.valueOf(declaredEnumStringValue);
        });
    }

    @Override
    public String getDiscriminatorLength() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.DiscriminatorColumn");
            if (annotation == null) {
                // Without a DiscriminatorColumn annotation the length is still reported as 31, the
                // same value used when the annotation gives no length.
                return "31";
            }

            Long length = AnnotationUtil.getLongAttributeValue(annotation, "length");
            return (length == null) ? "31" : length.toString();
        });
    }

    @Override
    public String getDiscriminatorColumnName() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.DiscriminatorColumn");
            if (annotation == null) {
                return null;
            }

            String columnName = AnnotationUtil.getStringAttributeValue(annotation, "name");
            // No annotation gives null, but an annotation with a blank or missing name gives
            // DTYPE, so a declared column always has a name.
            return StringUtils.isBlank(columnName) ? "DTYPE" : columnName;
        });
    }

    @Override
    public DiscriminatorType getDiscriminatorType() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.DiscriminatorColumn");
            if (annotation == null) {
                return null;
            }

            PsiAnnotationMemberValue discrValue = annotation.findAttributeValue("discriminatorType");
            if (discrValue == null) {
                return DiscriminatorType.getDefault();
            }

            String text = discrValue.getText();
            // The attribute's source text is used, so a qualified reference such as
            // DiscriminatorType.INTEGER is cut to INTEGER after its last dot, while a bare INTEGER
            // is used as it is.
            String typeName = text.contains(".") ? StringUtils.substringAfterLast(text, ".") : text;

            return DiscriminatorType.valueOf(typeName);
        });
    }

    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return cacheProvider.getAttributeOverrides(getPsiClass());
    }

    @Override
    public String getPrimaryKeyJoinColumnName() {
        return MetadataUtil.ra(() -> CubaAnnotationUtil.getDeclaredStringAttributeValue(getPsiClass(), "javax.persistence.PrimaryKeyJoinColumn", "name"));
    }

    @Override
    public String getPrimaryKeyReferencedColumnName() {
        return MetadataUtil.ra(() -> CubaAnnotationUtil.getDeclaredStringAttributeValue(getPsiClass(), "javax.persistence.PrimaryKeyJoinColumn", "referencedColumnName"));
    }

    @Override
    @NotNull
    public List<Index> getIndexes() {
        return cacheProvider.getIndexes(getPsiClass());
    }

    @Override
    @NotNull
    public List<Index> getUniqueConstraints() {
        return cacheProvider.getUniqueConstraints(getPsiClass());
    }

    @Override
    @NotNull
    public List<View> getViews() {
        PsiClass psiClass = getPsiClass();
        return cacheProvider.getViews(psiClass);
    }

    @Override
    @NotNull
    public List<Enum> getNestedEnums() {
        // Always the shared immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public String getNamePattern() {
        return MetadataUtil.ra(() -> CubaAnnotationUtil.getStringAttributeValue(getPsiClass(), "com.telsaria.chile.core.annotations.NamePattern", "value"));
    }

    @Override
    public boolean isEmbeddable() {
        return MetadataUtil.ra(() -> AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.Embeddable") != null);
    }

    @Override
    public boolean isReplaceParent() {
        return MetadataUtil.ra(() -> AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.cuba.core.entity.annotation.Extends") != null);
    }

    @Override
    @NotNull
    public List<Method> getMethods() {
        return cacheProvider.getMethods(getPsiClass());
    }

    @Override
    public String getFqn() {
        // With a dead pointer the name falls back to the fixed marker string instead of letting
        // getPsiClass throw; getClassName uses the same marker and getPackageName an empty string.
        return isValid() ? MetadataUtil.ra(() -> getPsiClass().getQualifiedName()) : "error.NonExistentClass";
    }

    @Override
    @Nullable
    public Entity getParent() {
        return MetadataUtil.ra(() -> {
            PsiClass superClass = getPsiClass().getSuperClass();
            // Only an entity superclass counts as the parent; its wrapper comes from the same
            // cache as any other, and each call climbs one level.
            return !MetadataUtil.isEntity(superClass) ? null : getInstance(superClass);
        });
    }

    @Override
    @Nullable
    public DataStore getDataStore() {
        return MetadataUtil.getDataStore(getPsiClass());
    }

    @Override
    public String getPackageName() {
        return isValid() ? MetadataUtil.ra(() -> ClassUtil.extractPackageName(getPsiClass().getQualifiedName())) : StringUtils.EMPTY;
    }

    @Override
    public String getClassName() {
        return isValid() ? MetadataUtil.ra(() -> getPsiClass().getName()) : "error.NonExistentClass";
    }

    @Override
    public String getLabel() {
        return getClassName();
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public String getName() {
        return isValid() ? MetadataUtil.getEntityName(getPsiClass()) : StringUtils.EMPTY;
    }

    @Override
    public String getTable() {
        return MetadataUtil.ra(() -> {
            PsiAnnotation psiAnnotation = AnnotationUtil.findAnnotation(getPsiClass(), "javax.persistence.Table");
            if (psiAnnotation == null) return null;
            // The name defaults to an empty string when the attribute is absent, so an annotation
            // without a name returns empty rather than null.
            String tableName = MetadataUtil.getAttributeValue(psiAnnotation, "name", "");
            // Names holding quote characters are passed through Java escaping, e.g. a name written
            // with double quotes around ORDER comes back with a backslash before each double
            // quote.
            if (StringUtils.isNotBlank(tableName) && (
                    tableName.contains("\"") ||
                            tableName.contains("'") ||
                            tableName.contains("`"))) {
                tableName = StringEscapeUtils.escapeJava(tableName);
            }
            return tableName;
        });
    }

    @Override
    public String getDiscriminator() {
        return MetadataUtil.ra(() -> CubaAnnotationUtil.getStringAttributeValue(getPsiClass(), "javax.persistence.DiscriminatorValue", "value"));
    }

    @Override
    public boolean isAbstractClass() {
        return MetadataUtil.ra(() -> getPsiClass().hasModifierProperty(PsiModifier.ABSTRACT));
    }

    @Override
    @NotNull
    public List<EntityAttribute> getAttributes() {
        return cacheProvider.getAttributes(getPsiClass());
    }

    @Override
    public boolean isUpdatable() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Updatable", false));
    }

    @Override
    public boolean isCreatable() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Creatable", false));
    }

    @Override
    public boolean isHasUuid() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.HasUuid", false));
    }

    @Override
    public boolean isExtends(Entity parent) {
        // Only the parent's fully qualified name is used for the inheritance check.
        return MetadataUtil.ra(() -> MetadataUtil.isDeepInheritor(getPsiClass(), parent.getFqn(), true));
    }

    @Override
    public boolean isUpdatableEx() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Updatable", true));
    }

    @Override
    public boolean isCreatableEx() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Creatable", true));
    }

    @Override
    public boolean isHasUuidEx() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.HasUuid", true));
    }

    @Override
    public boolean isSoftDeleteEx() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.SoftDelete", true));
    }

    @Override
    public boolean isVersionedEx() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Versioned", true));
    }

    @Override
    public boolean isSoftDelete() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.SoftDelete", false));
    }

    @Override
    public boolean isVersioned() {
        return MetadataUtil.ra(() -> checkInterface("com.telsaria.cuba.core.entity.Versioned", false));
    }

    /**
     * Plain variants such as isUpdatable pass false for declaredOnly and the Ex variants pass
     * true; the interface name is the only other thing that differs.
     */
    private boolean checkInterface(String fqn, boolean declaredOnly) {
        return MetadataUtil.isDeepInheritor(getPsiClass(), fqn, true, declaredOnly);
    }

    @Override
    public boolean isMetaClass() {
        return MetadataUtil.ra(() -> AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.chile.core.annotations.MetaClass") != null);
    }

    @Override
    public boolean isSystemLevel() {
        return MetadataUtil.ra(() -> AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.cuba.core.entity.annotation.SystemLevel") != null);
    }

    @Override
    public boolean isPublishEntityChangedEvents() {
        return MetadataUtil.ra(() -> AnnotationUtil.findAnnotation(getPsiClass(), "com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents") != null);
    }

    @NotNull
    public PsiClass getPsiClass() {
        // A dead pointer is a hard error here; callers that may meet a deleted class check isValid
        // first, as getFqn, getPackageName, getClassName and getName do.
        PsiClass pc = MetadataUtil.ra(psiClassPointer::getElement);
        if (pc == null) throw new IllegalStateException();
        // When a resolver exists for the class, its result stands in for the pointed-to class, so
        // every getter reads the resolved class while isValid tests only the raw pointer.
        EntityPsiClassResolver resolver = EntityPsiClassResolver.Companion.getInstance(pc);
        if (resolver != null) {
            return resolver.resolveClass(pc);
        }
        return pc;
    }

    @Override
    public boolean isValid() {
        return MetadataUtil.ra(psiClassPointer::getElement) != null;
    }

    /**
     * The current class is fetched through the old pointer and replaced inside a write command
     * first. Only after that is the pointer re-created for the copy inserted in its place, so
     * these two steps must not be swapped.
     */
    public void replacePsiClass(PsiClass psiClass) {
        // getPsiClass goes through the resolver, so the element replaced is the resolved class,
        // which may differ from the one the old pointer held.
        PsiClass inserted = (PsiClass) WriteCommandAction.writeCommandAction(project).compute(() -> getPsiClass().replace(psiClass));
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(project).createSmartPsiElementPointer(inserted));
    }

    @Deprecated
    public EntityModel createModel() {
        // Each property is read through this wrapper's own getters, so every one reads the class
        // again; the finished model no longer follows later edits.
        EntityModel model = new EntityModel();

        model.setName(getName());
        model.setClassName(getClassName());
        model.setDiscriminator(getDiscriminator());
        model.setPackageName(getPackageName());
        model.setDataStore(getDataStore());
        model.setTable(getTable());
        // The parent is stored as the live wrapper from getParent, not as a model copy.
        model.setParent(getParent());
        model.setReplaceParent(isReplaceParent());
        model.setDiscriminatorColumnName(getDiscriminatorColumnName());
        model.setDiscriminatorType(getDiscriminatorType());
        model.setDiscriminatorLength(getDiscriminatorLength());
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
        // Copied into a new map so changes to the model's overrides never reach the map the cache
        // provider returned.
        model.setAttributeOverrides(new LinkedHashMap<>(getAttributeOverrides()));
        model.setDesignSupport(getDesignSupport());
        model.setSystemLevel(isSystemLevel());

        // Each collection is cleared first so the model holds only the items copied in below.
        model.getAttributes().clear();
        for (EntityAttribute entityAttribute : getAttributes()) {
            EntityAttributeModel entityAttributeModel = new EntityAttributeModel(entityAttribute);
            model.getAttributes().add(entityAttributeModel);
        }

        model.getMethods().clear();
        for (Method method : getMethods()) {
            Method methodModel = new Method(method);
            model.getMethods().add(methodModel);
        }

        model.getIndexes().clear();
        for (Index index : getIndexes()) {
            // Indexes and unique constraints are rebuilt as new Index objects from the name,
            // attributes, unique flag and constraint flag of each original.
            Index indexModel = new Index(index.getName(), index.getAttributes(), index.isUnique(), index.isConstraint());
            model.getIndexes().add(indexModel);
        }

        model.getUniqueConstraints().clear();
        for (Index constraint : getUniqueConstraints()) {
            Index constraintModel = new Index(constraint.getName(), constraint.getAttributes(), constraint.isUnique(), constraint.isConstraint());
            model.getUniqueConstraints().add(constraintModel);
        }

        // Only the list is new; the View objects in it are the ones getViews returned.
        model.setViews(new ArrayList<>(getViews()));

        return model;
    }

}
