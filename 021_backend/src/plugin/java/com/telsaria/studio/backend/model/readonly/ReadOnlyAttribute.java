package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Gives read-only access to one entity attribute by combining its model with the PSI field that
 * declares it. The constructor finds the entity's PSI class and then the field whose name equals
 * the attribute's name. That field becomes the annotation owner, so annotation reads and the
 * lookup-action rules depend on it. Most other methods delegate to the EntityAttribute model.
 * getEntityType wraps an entity-typed attribute in a ReadOnlyEntity for the same project.
 */
public class ReadOnlyAttribute extends HasAnnotation {
    /**
     * Returned as is by getLookupActions, and Arrays.asList gives a fixed-size list, so callers
     * cannot add to or remove from it.
     */
    private static final List<String> DEFAULT_LOOKUP_ACTIONS = Arrays.asList("lookup", "clear");

    private final EntityAttribute attribute;
    private final Project project;

    public ReadOnlyAttribute(Entity entity, EntityAttribute attribute, Project project) {
        this.attribute = attribute;
        this.project = project;

        // If the first lookup fails, the class is searched by qualified name. If neither finds it,
        // no fields are searched.
        PsiClass entityClass = EntitySearch.getInstance(project).findEntityPsiClass(entity);
        if (entityClass == null) {
            entityClass = EntitySearch.getInstance(project).findByQualifiedName(entity.getFqn());
        }

        // getAllFields includes inherited fields. If no field matches, the owner stays null, which
        // gives no annotations and no lookup actions.
        init(Arrays.stream(entityClass != null ? entityClass.getAllFields() : PsiField.EMPTY_ARRAY)
                .filter(f -> f.getName().equals(attribute.getName()))
                .findFirst()
                .orElse(null), entity);
    }

    public EntityAttribute getEditableObject() {
        return attribute;
    }

    public String getName() {
        return attribute.getName();
    }

    /**
     * True when the attribute's type has this fqn, or when the type is an entity and some ancestor
     * on its parent chain has it. For example, a type B whose parent is A matches the fqn of A.
     */
    public boolean isDeepInheritor(String fqn) {
        final Datatype datatype = attribute.getType();
        if (datatype == null) return false;
        if (Objects.equals(fqn, datatype.getFqn())) return true;
        if (!(datatype instanceof Entity)) return false;
        Entity entity = ((Entity) datatype).getParent();
        while (entity != null && !Objects.equals(fqn, entity.getFqn())) {
            entity = entity.getParent();
        }
        return entity != null;
    }

    /**
     * Byte arrays, unknown or system-level types, and to-many attributes are never allowed. System
     * attributes are allowed only as an id typed String or as an entity.
     */
    public boolean allowPutToDataAware() {
        if (attribute == null
                || attribute.isSystemLevel()
                || attribute.isUnknownType()
                || attribute.getType() == BasicDatatype.ByteArray
                || attribute.getCardinality() != null && attribute.getCardinality().isMany()) return false;
        else if (attribute.isSystem()) {
            return attribute.isId()
                    && (attribute.getType() == BasicDatatype.String
                    || attribute.getType() instanceof Entity);
        }
        return true;
    }

    /**
     * Throws for any type that is not an entity. Check isEntityType first.
     */
    public ReadOnlyEntity getEntityType() {
        Datatype datatype = attribute.getType();
        if (datatype instanceof Entity)
            return new ReadOnlyEntity(project, (Entity) datatype);
        else
            throw new RuntimeException(
                    "Attribute '" + attribute.getName() + "' has '" + datatype.getFqn() + "' type"
            );
    }

    public boolean isEntityType() {
        return attribute.getType() instanceof Entity;
    }

    public boolean isEnumType() {
        return attribute.getType() instanceof com.telsaria.studio.backend.model.Enum;
    }

    public boolean isClass() {
        return attribute.isClass();
    }

    public boolean isMandatory() {
        return attribute.isMandatory();
    }

    public Integer getMaxLength() {
        return attribute.getProcessedLength();
    }

    public String getTypeFqn() {
        return attribute.getType().getFqn();
    }

    public String getMappingType() {
        return attribute.getMappingType().name();
    }

    /**
     * The rules are checked in order: no field gives an empty list, a one-to-one composition gives
     * open_composition and clear, and a field without Lookup gives the default pair. Otherwise the
     * list comes from the actions attribute of the Lookup annotation.
     */
    public List<String> getLookupActions() {
        if (owner == null) return Collections.emptyList();
        if (isOneToOneComposition()) return Arrays.asList("open_composition", "clear");
        PsiAnnotation psiLookupAnnotation = owner.getAnnotation("com.telsaria.cuba.core.entity.annotation.Lookup");

        if (psiLookupAnnotation == null) {
            return DEFAULT_LOOKUP_ACTIONS;
        }

        PsiAnnotationMemberValue actionsValue = psiLookupAnnotation.findAttributeValue("actions");

        if (actionsValue == null) return Collections.emptyList();
        // A single value written without braces becomes a one-element list.
        if (!(actionsValue instanceof PsiArrayInitializerMemberValue)) {
            return Collections.singletonList(CubaAnnotationUtil.getStringAttributeValue(actionsValue));
        }

        List<String> result = new ArrayList<>();
        PsiArrayInitializerMemberValue arrayInitializerMemberValue = (PsiArrayInitializerMemberValue) actionsValue;
        for (PsiAnnotationMemberValue initializer : arrayInitializerMemberValue.getInitializers()) {
            result.add(CubaAnnotationUtil.getStringAttributeValue(initializer));
        }
        return result;
    }

    /**
     * Both annotations must be on the field. Either one alone returns false.
     */
    public boolean isOneToOneComposition() {
        return owner != null
                && owner.getAnnotation("javax.persistence.OneToOne") != null
                && owner.getAnnotation("com.telsaria.chile.core.annotations.Composition") != null;
    }
}
