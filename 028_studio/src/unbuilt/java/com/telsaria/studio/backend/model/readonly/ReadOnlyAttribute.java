/*
 * Read-only view of an entity attribute that combines the model attribute with annotations read
 * from the matching Java field. The constructor finds the owner entity's PSI class and then the
 * field of the same name among all its fields. It passes that field to init, so HasAnnotation
 * queries and the lookup-action logic read the field's annotations. Other methods answer type
 * questions from the model: inheritance checks, whether the attribute may be bound to a data-aware
 * component, and typed accessors.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ReadOnlyAttribute extends HasAnnotation {
    /**
     * Actions used when the field has no Lookup annotation; Arrays.asList gives a fixed-size list
     * that all instances share.
     */
    private static final List<String> DEFAULT_LOOKUP_ACTIONS = Arrays.asList("lookup", "clear");

    private final Entity ownerEntity;
    private final EntityAttribute attribute;
    private final Project project;

    public ReadOnlyAttribute(Entity owner, EntityAttribute attribute, Project project) {
        this.ownerEntity = owner;
        this.attribute = attribute;
        this.project = project;

        // If neither of these two lookups finds the class, no fields are searched.
        PsiClass psiOwner = EntityParser.getInstance(project).getEntityPsiClass(ownerEntity);

        if (psiOwner == null) {
            // fall back to the index search by qualified name
            psiOwner = EntitySearch.getInstance(project).findByQualifiedName(owner.getFqn());
        }

        // getAllFields includes inherited fields; when no class is found there are no fields, and
        // the owner stays null.
        PsiField[] allFields = psiOwner != null ? psiOwner.getAllFields() : PsiField.EMPTY_ARRAY;

        // The first field whose name equals the attribute name becomes the owner; if none matches
        // the owner is null, which later methods treat as having no annotations.
        init(Arrays.stream(allFields)
                        .filter(f -> f.getName().equals(attribute.getName()))
                        .findFirst().orElse(null),
                owner);
    }

    public EntityAttribute getEditableObject() {
        return attribute;
    }

    public String getName() {
        return attribute.getName();
    }

    /**
     * True when the attribute's type has the given fqn or, for an entity type, any ancestor along
     * getParent has it; a type Customer whose parent is Party matches Party's fqn, and a null type
     * gives false.
     */
    public boolean isDeepInheritor(String fqn) {
        Datatype dt = attribute.getType();

        if (dt == null) {
            return false;
        }

        if (Objects.equals(fqn, dt.getFqn())) {
            return true;
        }

        if (!(dt instanceof Entity)) {
            return false;
        }

        Entity entityType = (Entity) dt;
        Entity parent = entityType.getParent();

        while (parent != null && !Objects.equals(fqn, parent.getFqn())) {
            parent = parent.getParent();
        }

        return parent != null;
    }

    /**
     * Rejects missing, system-level, unknown-typed, byte-array and to-many attributes; other
     * system attributes pass only when they are the id and have String or entity type; every
     * remaining attribute is allowed.
     */
    public boolean allowPutToDataAware() {
        if (attribute == null
                || attribute.isSystemLevel()
                || attribute.isUnknownType()
                || attribute.getType() == BasicDatatype.ByteArray
                || attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            return false;
        }

        if (attribute.isSystem()) {
            if (attribute.isId()
                    && (attribute.getType() == BasicDatatype.String || attribute.getType() instanceof Entity)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Only for entity-typed attributes; any other type raises a RuntimeException that names the
     * attribute and its type, so callers check isEntityType first.
     */
    public ReadOnlyEntity getEntityType() {
        Datatype type = attribute.getType();
        if (type instanceof Entity) {
            return new ReadOnlyEntity(project, (Entity) type);
        } else {
            throw new RuntimeException("Attribute '" + attribute.getName() + "' has '" + type.getFqn() + "' type");
        }
    }

    public boolean isEntityType() {
        Datatype type = attribute.getType();
        return type instanceof Entity;
    }

    public boolean isEnumType() {
        Datatype type = attribute.getType();
        return type instanceof com.telsaria.studio.backend.model.Enum;
    }

    public boolean isClass() {
        return attribute.isClass();
    }

    public boolean isMandatory() {
        return attribute.isMandatory();
    }

    /**
     * Reports the attribute's processed length rather than a raw value.
     */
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
     * The checks run in order: no field gives an empty list, a one-to-one composition gives
     * opening and clearing, a field without Lookup gives the defaults, and otherwise the actions
     * value of Lookup is read.
     */
    public List<String> getLookupActions() {
        if (owner == null) {
            return Collections.emptyList();
        }
        if (isOneToOneComposition()) {
            return Arrays.asList("open_composition", "clear");
        }

        PsiAnnotation ann = owner.getAnnotation("com.telsaria.cuba.core.entity.annotation.Lookup");
        if (ann == null) {
            return DEFAULT_LOOKUP_ACTIONS;
        }

        PsiAnnotationMemberValue actionsVal = ann.findAttributeValue("actions");

        // A Lookup whose actions value cannot be found yields no actions.
        if (actionsVal == null) {
            return Collections.emptyList();
        }

        List<String> actions = new ArrayList<>();

        // A single value written without braces becomes a one-element list; an array initializer
        // adds the string of each element in source order.
        if (!(actionsVal instanceof PsiArrayInitializerMemberValue)) {
            actions.add(AnnotationUtil.getStringAttributeValue(actionsVal));
            return actions;
        }

        for (PsiAnnotationMemberValue value : ((PsiArrayInitializerMemberValue) actionsVal).getInitializers()) {
            actions.add(AnnotationUtil.getStringAttributeValue(value));
        }

        return actions;
    }

    public boolean isOneToOneComposition() {
        // Both the OneToOne and the Composition annotation must be on the field.
        return owner != null
                && owner.getAnnotation("javax.persistence.OneToOne") != null
                && owner.getAnnotation("com.telsaria.chile.core.annotations.Composition") != null;
    }
}
