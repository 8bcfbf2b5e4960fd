/*
 * Presents an IntelliJ PsiClass as an Entity by answering metadata queries from the class's
 * annotations, its inherited interfaces, a per-project EntityCacheProvider, an
 * EntityRegisterService lookup and an optional JSON design-support object. getInstance caches one
 * wrapper per PsiClass. It picks BaseEntity for a read-only class found in a base project's search
 * scope, and a plain EntityPsi otherwise. Most accessors reach the live class through getPsiClass,
 * which dereferences a smart pointer and may pass the class through an EntityPsiClassResolver.
 * replacePsiClass rewrites the class in its file and re-points the wrapper, and createModel copies
 * every value into a detached EntityModel.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.EntityRegisterService;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.model.Entity.DiscriminatorType;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.Method;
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
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ClassUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no metadata of its own: it holds only the project, the cache provider and a pointer to the
 * class, so every getter reads current source state when it is called.
 */
public class EntityPsi extends Entity {

    /**
     * Not final because replacePsiClass re-creates it after swapping the class body; all reads of
     * the class go through this pointer.
     */
    private SmartPsiElementPointer<PsiClass> psiClassPointer;
    public static final Key<CachedValue<EntityPsi>> KEY = Key.create(EntityPsi.class.getName() + ":CACHED_KEY");
    /**
     * Taken from the class at construction, so it stays available after the pointer stops
     * resolving; it is used for write commands, smart pointers and the register service.
     */
    private final Project project;
    /**
     * Per-project provider that answers the heavier queries (table, attributes, indexes, parent,
     * design support), each keyed by the resolved PsiClass.
     */
    private final EntityCacheProvider cacheProvider;

    /**
     * Returns the wrapper cached on the PsiClass itself, so repeated calls for one class share an
     * instance until its navigation element or the StudioProject reports a change. Writable
     * classes always get a plain EntityPsi. Read-only classes get a BaseEntity bound to the first
     * base project whose search scope accepts the file, or a plain EntityPsi when no base project
     * matches.
     */
    @NotNull
    public static EntityPsi getInstance(@NotNull PsiClass psiClass) {
        EntityPsi entity = MetadataUtil.ra(() ->
                CachedValuesManager.getCachedValue(
                        psiClass,
                        () -> {
                            EntityPsi entityPsi;
                            StudioProject studioProject = StudioProject.getInstance(psiClass.getProject());
                            if (psiClass.isWritable()) {
                                entityPsi = new EntityPsi(psiClass);
                            } else {
                                entityPsi = null;
                                for (BaseProject baseProject : studioProject.allBaseProjects()) {
                                    // Base projects are tried in the order allBaseProjects returns
                                    // them, and the loop stops at the first match, so a file in
                                    // two scopes is bound to the earlier project.
                                    if (baseProject.getSearchScope().accept(psiClass.getContainingFile().getVirtualFile())) {
                                        entityPsi = new BaseEntity(psiClass, baseProject);
                                        break;
                                    }
                                }
                                if(entityPsi == null) {
                                    entityPsi = new EntityPsi(psiClass);
                                }
                            }

                            // Both the navigation element and the StudioProject are dependencies;
                            // a change in either drops the cached wrapper and the next call builds
                            // a new one.
                            return CachedValueProvider.Result.create(entityPsi,
                                    psiClass.getNavigationElement(), studioProject);
                        }
                ));
        return entity;
    }

    @Override
    public boolean isDbView() {
        JSONObject designSupport = getDesignSupport();
        if (designSupport != null) {
            if (designSupport.optBoolean("dbView", false)) {
                return true;
            }
        }
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            return AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.core.global.DbView") != null;
        });
    }

    /**
     * Returns an empty immutable set when the class has no DdlGeneration annotation. Otherwise it
     * copies the named array attribute into a LinkedHashSet, which keeps source order and drops
     * duplicates, so {"A","B","A"} becomes [A, B].
     */
    private Set<String> getDdlGenerationUnmappedValues(String elementName) {
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            PsiAnnotation ddlGeneration = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.core.global.DdlGeneration");
            if (ddlGeneration == null) {
                return Collections.emptySet();
            }
            Collection<String> unmappedConstraints = CubaAnnotationUtil.getArrayAttributeValue(ddlGeneration, elementName);
            return new LinkedHashSet<>(unmappedConstraints);
        });
    }

    @Override
    public Set<String> getUnmappedConstraints() {
        return getDdlGenerationUnmappedValues("unmappedConstraints");
    }

    @Override
    public Set<String> getUnmappedColumns() {
        // Annotation values win. Design support is consulted only when the annotation is absent or
        // its unmappedColumns array is empty.
        Set<String> result = getDdlGenerationUnmappedValues("unmappedColumns");
        if (!result.isEmpty()) {
            return result;
        }

        JSONObject designSupport = getDesignSupport();
        if (designSupport == null) {
            return Collections.emptySet();
        }
        JSONArray arr = designSupport.optJSONArray("unmappedColumns");
        if (arr == null) {
            return Collections.emptySet();
        }

        result = new LinkedHashSet<>();
        // Entries that are not strings are skipped, so ["COL_A", 5, "COL_B"] yields [COL_A,
        // COL_B].
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            if (o instanceof String) {
                result.add((String) o);
            }
        }
        return result;
    }

    @Override
    @NotNull
    public DbScriptGenerationMode getDbScriptGenerationMode() {
        // A null from the lambda means no DdlGeneration annotation at all, which is different from
        // an annotation without a value. The annotation without a value gives CREATE_AND_DROP.
        DbScriptGenerationMode result = MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            PsiAnnotation subclassOf = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.core.global.DdlGeneration");
            if (subclassOf == null) {
                return null;
            }
            String fqn = CubaAnnotationUtil.getDeclaredEnumStringValue(subclassOf, "value");
            if (fqn == null) {
                return DbScriptGenerationMode.CREATE_AND_DROP;
            } else {
                // An enum reference such as "DbScriptGenerationMode.DISABLED" is cut after its
                // last dot to "DISABLED" before valueOf; a name that matches no constant makes
                // valueOf throw IllegalArgumentException.
                return DbScriptGenerationMode.valueOf(fqn.contains(".") ? StringUtils.substringAfterLast(fqn, ".") : fqn);
            }
        });
        if (result != null) {
            return result;
        }

        JSONObject designSupport = getDesignSupport();
        // Reached only without the annotation. No design support, or generateDdl missing or true,
        // gives CREATE_AND_DROP; only an explicit generateDdl=false gives DISABLED.
        result = (designSupport == null || designSupport.optBoolean("generateDdl", true)) ?
                DbScriptGenerationMode.CREATE_AND_DROP : DbScriptGenerationMode.DISABLED;
        return result;
    }

    /**
     * May return null; callers in this class null-check it before reading flags or arrays.
     */
    @Nullable
    public JSONObject getDesignSupport() {
        return cacheProvider.getDesignSupport(getPsiClass());
    }

    public Project getProject() {
        return project;
    }

    @Override
    public boolean isPersistentEntity() {
        return cacheProvider.isPersistentEntity(getPsiClass());
    }

    @Override
    public boolean isNonPersistent() {
        // True only when a register entry is found and it is marked non-persistent; with no entry
        // the result is false. isPersistentEntity is answered separately by the cache provider, so
        // both methods can return false for one class.
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            EntityRegisterService entityRegisterService = EntityRegisterService.getInstance(project);

            EntityRegisterInfo entityRegisterInfo = entityRegisterService.findRegister(psiClass, null);
            return entityRegisterInfo != null && !entityRegisterInfo.isPersistence();
        });
    }

    @Override
    public boolean isMappedSuperclass() {
        return cacheProvider.isMappedSuperClass(getPsiClass());
    }

    @Override
    public InheritanceType getInheritanceType() {
        return cacheProvider.getInheritanceType(getPsiClass());
    }

    @NotNull
    @Override
    public String getDiscriminatorLength() {
        // "31" is returned both when DiscriminatorColumn is absent and when it has no length
        // attribute; a present length such as 50 comes back as "50".
        String result = MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            PsiAnnotation discriminatorColumn = AnnotationUtil.findAnnotation(psiClass, "javax.persistence.DiscriminatorColumn");
            if (discriminatorColumn == null) {
                return "31";
            }
            Long length = CubaAnnotationUtil.getLongAttributeValue(discriminatorColumn, "length");
            return length == null ? "31" : length.toString();
        });
        return result;
    }

    @Override
    public String getDiscriminatorColumnName() {
        // Absent DiscriminatorColumn gives null, while a present annotation with a missing or
        // blank name gives "DTYPE", so callers can tell "no column declared" from "default column
        // name".
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            PsiAnnotation discriminatorColumn = AnnotationUtil.findAnnotation(psiClass, "javax.persistence.DiscriminatorColumn");
            if (discriminatorColumn == null) {
                return null;
            }
            String name = CubaAnnotationUtil.getStringAttributeValue(discriminatorColumn, "name");
            return StringUtils.isBlank(name) ? "DTYPE" : name;
        });
    }

    @Override
    public DiscriminatorType getDiscriminatorType() {
        // Returns null without DiscriminatorColumn and the enum default when the attribute cannot
        // be found. The attribute's source text, such as "DiscriminatorType.INTEGER", is cut to
        // "INTEGER" before valueOf, which throws on a name that matches no constant.
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            PsiAnnotation discriminatorColumn = AnnotationUtil.findAnnotation(psiClass, "javax.persistence.DiscriminatorColumn");
            if (discriminatorColumn == null) {
                return null;
            }
            PsiAnnotationMemberValue typeAttribute = discriminatorColumn.findAttributeValue("discriminatorType");
            if (typeAttribute == null) {
                return DiscriminatorType.getDefault();
            }
            String value = typeAttribute.getText();
            return DiscriminatorType.valueOf(value.contains(".") ? StringUtils.substringAfterLast(value, ".") : value);
        });
    }

    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return cacheProvider.getAttributeOverrides(getPsiClass());
    }

    @Override
    public String getPrimaryKeyJoinColumnName() {
        // Null-able name from PrimaryKeyJoinColumn; getPrimaryKeyReferencedColumnName below reads
        // the referencedColumnName attribute of the same annotation.
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getDeclaredStringAttributeValue(getPsiClass(),
                        "javax.persistence.PrimaryKeyJoinColumn", "name"));
    }

    @Override
    public String getPrimaryKeyReferencedColumnName() {
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getDeclaredStringAttributeValue(getPsiClass(),
                        "javax.persistence.PrimaryKeyJoinColumn", "referencedColumnName"));
    }

    @NotNull
    @Override
    public List<Index> getIndexes() {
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
        // Unlike getFqn, this does not check isValid first, so a lost pointer surfaces as the
        // IllegalStateException from getPsiClass.
        PsiClass psiClass = getPsiClass();
        return cacheProvider.getViews(psiClass);
    }

    @NotNull
    @Override
    public List<Enum> getNestedEnums() {
        // Always empty; nested enums are not read from the class here.
        return Collections.emptyList();
    }

    @Override
    public String getNamePattern() {
        return MetadataUtil.ra(() -> CubaAnnotationUtil.getStringAttributeValue(getPsiClass(),
                "com.telsaria.chile.core.annotations.NamePattern", "value"));
    }

    @Override
    public boolean isEmbeddable() {
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            return AnnotationUtil.findAnnotation(psiClass, "javax.persistence.Embeddable") != null;
        });
    }

    @Override
    public boolean isReplaceParent() {
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            return MetadataUtil.isReplaceParent(psiClass);
        });
    }

    @NotNull
    @Override
    public List<Method> getMethods() {
        return cacheProvider.getMethods(getPsiClass());
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public String getParentFqn() {
        return cacheProvider.getParentFqn(getPsiClass());
    }

    @Override
    public String getFqn() {
        // The isValid guard returns a placeholder name instead of letting getPsiClass throw when
        // the class is gone. getClassName uses the same placeholder, while getPackageName and
        // getName return an empty string.
        if (!isValid()) return "error.NonExistentClass";

        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            return psiClass.getQualifiedName();
        });
    }

    @Override
    @javax.annotation.Nullable
    public EntityPsi getParent() {
        return cacheProvider.getParent(getPsiClass());
    }

    @javax.annotation.Nullable
    @Override
    public DataStore getDataStore() {
        return MetadataUtil.getDataStore(getPsiClass());
    }

    @Override
    public String getPackageName() {
        if (!isValid()) return "";

        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            // The package is taken from the qualified name text, so com.example.Foo gives
            // com.example.
            return ClassUtil.extractPackageName(psiClass.getQualifiedName());
        });
    }

    @Override
    public String getClassName() {
        if (!isValid()) return "error.NonExistentClass";

        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            return psiClass.getName();
        });
    }

    @Override
    public String getLabel() {
        // Tracks getClassName exactly, including its placeholder for an invalid entity.
        return getClassName();
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public String getName() {
        if (!isValid()) return "";

        return MetadataUtil.getEntityName(getPsiClass());
    }

    @Override
    public String getTable() {
        return cacheProvider.getTable(getPsiClass());
    }

    @Override
    public String getDiscriminator() {
        return MetadataUtil.ra(() ->
                CubaAnnotationUtil.getStringAttributeValue(getPsiClass(),
                        "javax.persistence.DiscriminatorValue", "value"));
    }

    @Override
    public boolean isAbstractClass() {
        // Reads only the abstract modifier on the resolved class; interfaces are not checked
        // separately.
        return MetadataUtil.ra(() -> getPsiClass().hasModifierProperty("abstract"));
    }

    @NotNull
    @Override
    public List<EntityAttribute> getAttributes() {
        return cacheProvider.getAttributes(getPsiClass());
    }

    @Override
    public boolean isUpdatable() {
        // Each Updatable, Creatable, HasUuid, SoftDelete and Versioned check comes in a plain and
        // an Ex form. The two forms differ only in the last flag that checkInterface passes to
        // MetadataUtil.isDeepInheritor.
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.Updatable", false)
        );
    }

    @Override
    public boolean isCreatable() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.Creatable", false)
        );
    }

    @Override
    public boolean isHasUuid() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.HasUuid", false)
        );
    }

    @Override
    public boolean isExtends(Entity entity) {
        // Matches by the other entity's fqn string. If that entity is invalid, its fqn is the
        // placeholder "error.NonExistentClass".
        return MetadataUtil.ra(() -> MetadataUtil.isDeepInheritor(getPsiClass(), entity.getFqn(), true));
    }

    @Override
    public boolean isUpdatableEx() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.Updatable", true)
        );
    }

    @Override
    public boolean isCreatableEx() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.Creatable", true)
        );
    }

    @Override
    public boolean isHasUuidEx() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.HasUuid", true)
        );
    }

    @Override
    public boolean isSoftDeleteEx() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.SoftDelete", true)
        );
    }

    @Override
    public boolean isVersionedEx() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.Versioned", true)
        );
    }

    @Override
    public boolean isSoftDelete() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.SoftDelete", false)
        );
    }

    @Override
    public boolean isVersioned() {
        return MetadataUtil.ra(() ->
                checkInterface("com.telsaria.cuba.core.entity.Versioned", false)
        );
    }

    /**
     * Has no wrapper of its own; every caller already runs it inside MetadataUtil.ra.
     */
    private boolean checkInterface(String fqn, boolean isExtended) {
        PsiClass psiClass = getPsiClass();
        return MetadataUtil.isDeepInheritor(psiClass, fqn, true, isExtended);
    }

    @Override
    public boolean isMetaClass() {
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            return AnnotationUtil.findAnnotation(psiClass, "com.telsaria.chile.core.annotations.MetaClass") != null;
        });
    }

    @Override
    public boolean isSystemLevel() {
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            return AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.core.entity.annotation.SystemLevel") != null;
        });
    }

    @Override
    public boolean isPublishEntityChangedEvents() {
        return MetadataUtil.ra(() -> {
            PsiClass psiClass = getPsiClass();
            return AnnotationUtil.findAnnotation(psiClass,
                    "com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents") != null;
        });
    }

    /**
     * Throws IllegalStateException when the smart pointer no longer resolves. When a resolver is
     * registered for the class, the resolver's result is returned instead, so callers can receive
     * a different PsiClass than the pointer holds. Only the pointer dereference runs inside
     * MetadataUtil.ra; the resolver lookup and call do not.
     */
    @NotNull
    public PsiClass getPsiClass() {
        PsiClass psiClass = MetadataUtil.ra(() -> psiClassPointer.getElement());
        if (psiClass == null) {
            throw new IllegalStateException("Entity PsiClass from SmartPsiElementPointer is null. " +
                    "The PsiClass reparse has completely invalidated the pointer (for example, " +
                    "the element referenced by the pointer has been deleted). " +
                    "This may be due to misuse of the cache.");
        }
        EntityPsiClassResolver psiClassResolver = EntityPsiClassResolver.Companion.getInstance(psiClass);
        if (psiClassResolver != null) {
            return psiClassResolver.resolveClass(psiClass);
        }
        return psiClass;
    }

    @Override
    public boolean isValid() {
        return MetadataUtil.ra(() -> psiClassPointer.getElement()) != null;
    }

    public void replacePsiClass(PsiClass psiClass) {
        // The write command replaces the current class with the given one and returns the inserted
        // element. Because replace puts a different element into the file, the old pointer would
        // no longer describe what the entity should track.
        PsiClass inserted = (PsiClass) WriteCommandAction.writeCommandAction(project).compute(() -> getPsiClass().replace(psiClass));

        // From here on the entity tracks the copy inserted into the file.
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(project)
                .createSmartPsiElementPointer(inserted));
    }

    @Deprecated
    public EntityModel createModel() {
        EntityModel entityModel = new EntityModel();
        entityModel.setName(getName());
        entityModel.setClassName(getClassName());
        entityModel.setDiscriminator(getDiscriminator());
        entityModel.setPackageName(getPackageName());
        entityModel.setDataStore(getDataStore());
        entityModel.setTable(getTable());
        entityModel.setParent(getParent());
        entityModel.setReplaceParent(isReplaceParent());
        entityModel.setDiscriminatorColumnName(getDiscriminatorColumnName());
        entityModel.setDiscriminatorType(getDiscriminatorType());
        entityModel.setDiscriminatorLength(getDiscriminatorLength());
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
        entityModel.setAttributeOverrides(new LinkedHashMap<>(getAttributeOverrides()));
        entityModel.setDbView(isDbView());
        entityModel.setUnmappedColumns(getUnmappedColumns());
        entityModel.setUnmappedConstraints(getUnmappedConstraints());
        entityModel.setDbScriptGenerationMode(getDbScriptGenerationMode());
        entityModel.setSystemLevel(isSystemLevel());

        // Each model list is cleared before filling so that entries already present in a fresh
        // EntityModel do not mix with the copied ones.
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
            // Indexes are rebuilt from name, attributes, unique and constraint flags, so later
            // edits to the model's Index objects do not touch the ones the provider returned.
            entityModel.getIndexes().add(new Index(index.getName(),
                    index.getAttributes(), index.isUnique(), index.isConstraint()));
        }

        entityModel.getUniqueConstraints().clear();
        for (Index index : getUniqueConstraints()) {
            entityModel.getUniqueConstraints().add(new Index(index.getName(),
                    index.getAttributes(), index.isUnique(), index.isConstraint()));
        }

        entityModel.setViews(new ArrayList<>(getViews()));

        return entityModel;
    }

    /**
     * Protected so that outside code obtains instances through the cached getInstance, while
     * subclasses such as BaseEntity can reuse this setup. The project is read first because the
     * pointer manager and the cache provider are both looked up per project.
     */
    protected EntityPsi(@NotNull PsiClass psiClass) {
        project = psiClass.getProject();
        psiClassPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(project)
                .createSmartPsiElementPointer(psiClass));
        cacheProvider = EntityCacheProvider.getInstance(project);
    }
}
