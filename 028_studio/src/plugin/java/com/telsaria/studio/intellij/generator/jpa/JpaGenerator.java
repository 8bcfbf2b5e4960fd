/*
 * Works out which JPA or meta-property annotations a class and its fields in the IDE's PSI model
 * still need, and returns them as annotation source strings paired with their target element, or
 * as a message. getAnnotationsToCreate classifies the class by its annotations, adds a table
 * annotation for entities, then sends the fields to either the persistence collector or the
 * meta-property collector. Each collector appends to one shared list that is created per call. A
 * persistence field's kind is decided by type checks in a fixed order: entity link, embedded
 * value, collection, then any other type.
 */
package com.telsaria.studio.intellij.generator.jpa;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class JpaGenerator {

    /**
     * Builds a fresh instance on every call; the class holds no state, so any instance gives the
     * same results.
     */
    public static JpaGenerator getInstance() {
        return new JpaGenerator();
    }

    public AnnotationInfoResult getAnnotationsToCreate(PsiClass pc) {
        boolean hasAnnotation = MetadataUtil.hasAnnotation(pc, "javax.persistence.Entity");
        // An @Entity class also counts here, so entities take the persistence path. A class that
        // only passes MetadataUtil.isMetaclass takes the meta-property path.
        boolean isEmbeddable = hasAnnotation
                || MetadataUtil.hasAnnotation(pc, "javax.persistence.MappedSuperclass")
                || MetadataUtil.hasAnnotation(pc, "javax.persistence.Embeddable");
        boolean metaProperty = MetadataUtil.isMetaclass(pc);
        if (!isEmbeddable && !metaProperty) {
            return new AnnotationInfoResult("Current class has not @Entity, @Embeddable neither @MetaClass annotations");
        }

        List<AnnotationInfo> annotations = new ArrayList<>();

        // Only @Entity classes get a table annotation, and it goes into the list before any field
        // annotation.
        if (hasAnnotation) {
            collectTableAnnotation(pc, annotations);
        }

        PsiField[] fields = pc.getFields();
        if (isEmbeddable) {
            collectPersistenceProperties(annotations, fields);
        } else {
            collectMetaProperties(annotations, fields);
        }

        // An empty list is reported as a message rather than returned as an empty result.
        if (annotations.isEmpty()) {
            return new AnnotationInfoResult("Did not find any fields to add annotations :(");
        } else {
            return new AnnotationInfoResult(annotations);
        }
    }

    private void collectPersistenceProperties(List<AnnotationInfo> annotations, PsiField[] fields) {
        for (PsiField field : fields) {
            PsiModifierList modifierList = field.getModifierList();
            // Static and final fields are skipped; a field with a null modifier list is still
            // processed.
            if (modifierList != null &&
                    (modifierList.hasModifierProperty(PsiModifier.STATIC) ||
                            modifierList.hasModifierProperty(PsiModifier.FINAL))) {
                continue;
            }
            PsiType fieldType = field.getType();
            // The branch order matters because isPrimitive accepts every class type, entities and
            // embeddables included. If it were checked first, an entity link would get @Column
            // instead of a relation.
            if (isLinkToEntity(fieldType)) {
                if (has(field, "javax.persistence.ManyToOne") ||
                        has(field, "javax.persistence.OneToOne") ||
                        has(field, "javax.persistence.Transient")) {
                    // already annotated
                    continue;
                }
                // A new link always gets a lazy @ManyToOne; an existing @OneToOne only counts as
                // already annotated.
                String annotationMtO = String.format("@%s(fetch = %s.LAZY)", "javax.persistence.ManyToOne",
                        "javax.persistence.FetchType");
                annotations.add(new AnnotationInfo(field, annotationMtO));

                if (!has(field, "javax.persistence.JoinColumn")) {
                    // The join column is the property's column name plus "_ID"; if
                    // propertyToColumnName maps "customer" to "CUSTOMER", the result is
                    // "CUSTOMER_ID". It is added even when @ManyToOne was just added in the same
                    // pass.
                    String joinColumnName = NamingUtil.propertyToColumnName(field.getName()) + "_ID";
                    String joinColumnAnn = String.format("@%s(name = \"%s\")", "javax.persistence.JoinColumn", joinColumnName);
                    annotations.add(new AnnotationInfo(field, joinColumnAnn));
                }
            } else if (isLinkToEmbedded(fieldType)) {
                if (has(field, "javax.persistence.Embedded") ||
                        has(field, "javax.persistence.Transient")) {
                    // already annotated
                    continue;
                }

                String annotationEmbedded = String.format("@%s", "javax.persistence.Embedded");
                annotations.add(new AnnotationInfo(field, annotationEmbedded));

                // The OpenJPA mapping is added only if the field does not already carry it, even
                // when @Embedded is new.
                if (!MetadataUtil.hasAnnotation(field, "org.apache.openjpa.persistence.jdbc.EmbeddedMapping")) {
                    String embeddedMapping = String.format("@%s(nullIndicatorAttributeName = \"\")",
                            "org.apache.openjpa.persistence.jdbc.EmbeddedMapping");
                    annotations.add(new AnnotationInfo(field, embeddedMapping));
                }
            } else if (isCollection(fieldType)) {
                if (has(field, "javax.persistence.ManyToMany") ||
                        has(field, "javax.persistence.OneToMany") ||
                        has(field, "javax.persistence.Transient")) {
                    // already annotated
                    continue;
                }

                // This may be an empty string when no back-reference is found; the @OneToMany is
                // still added with that value.
                String mappedBy = findReverseLinkAttribute(field);

                String oneToMany = String.format("@%s(mappedBy = \"%s\")", "javax.persistence.OneToMany", mappedBy);
                annotations.add(new AnnotationInfo(field, oneToMany));
                // Only List fields get @OrderBy; Set fields get @OneToMany alone.
                if (MetadataUtil.resolvesTo(fieldType, List.class) && !has(field, "javax.persistence.OrderBy")) {
                    String orderBy = String.format("@%s(\"\")", "javax.persistence.OrderBy");
                    annotations.add(new AnnotationInfo(field, orderBy));
                }
            } else if (isPrimitive(fieldType)) {
                if (has(field, "javax.persistence.Column") ||
                        has(field, "javax.persistence.Transient")) {
                    // already annotated
                    continue;
                }

                String columnName = NamingUtil.propertyToColumnName(field.getName());
                String columnAnn;
                // The canonical text must equal "java.lang.String" exactly; strings get length =
                // 255, while every other type gets only the column name.
                if (String.class.getName().equals(fieldType.getCanonicalText())) {
                    columnAnn = String.format("@%s(name = \"%s\", length = 255)", "javax.persistence.Column", columnName);
                } else {
                    columnAnn = String.format("@%s(name = \"%s\")", "javax.persistence.Column", columnName);
                }
                annotations.add(new AnnotationInfo(field, columnAnn));
            }
        }
    }

    /**
     * Resolves the collection's single type argument and returns the name of the first field in
     * that class whose type resolves to the class holding this field. For example, a List<Item> in
     * Order, where Item declares Order order, gives "order". Any failed step returns an empty
     * string.
     */
    private String findReverseLinkAttribute(PsiField field) {
        PsiClass containingClass = field.getContainingClass();
        if (containingClass == null) {
            return "";
        }

        if (!(field.getType() instanceof PsiClassType)) {
            return "";
        }

        PsiClassType fieldClass = (PsiClassType) field.getType();
        PsiType[] parameters = fieldClass.getParameters();
        // Raw collections and types with several arguments stop here, because the target class
        // can't be picked.
        if (parameters.length != 1) {
            return "";
        }

        PsiClass targetClass = PsiUtil.resolveClassInClassTypeOnly(parameters[0]);
        if (targetClass == null) {
            return "";
        }

        // Fields are scanned in declaration order, so when several fields point back, the first
        // one wins.
        for (PsiField targetField : targetClass.getFields()) {
            PsiClass targetFieldClass = PsiUtil.resolveClassInClassTypeOnly(targetField.getType());
            if (targetFieldClass == null) {
                continue;
            }

            // Equivalence is checked through the PSI manager rather than with ==.
            if (field.getManager().areElementsEquivalent(containingClass, targetFieldClass)) {
                return targetField.getName();
            }
        }

        return "";
    }

    private boolean isLinkToEmbedded(PsiType psiType) {
        PsiClass fieldClass = PsiUtil.resolveClassInClassTypeOnly(psiType);
        return fieldClass != null && MetadataUtil.hasAnnotation(fieldClass, "javax.persistence.Embeddable");
    }

    /**
     * True only when MetadataUtil.resolvesTo matches List or Set.
     */
    private boolean isCollection(PsiType psiType) {
        return MetadataUtil.resolvesTo(psiType, List.class)
                || MetadataUtil.resolvesTo(psiType, Set.class);
    }

    /**
     * Serves as the catch-all: primitives, arrays traced down to their component type, and any
     * class type pass. For example, int[][] reduces to int and returns true, and String is a class
     * type and returns true. Types of other kinds return false.
     */
    private boolean isPrimitive(PsiType psiType) {
        if (psiType instanceof PsiPrimitiveType) {
            return true;
        } else if (psiType instanceof PsiArrayType) {
            return isPrimitive(((PsiArrayType) psiType).getComponentType());
        } else {
            return psiType instanceof PsiClassType;
        }
    }

    private boolean isLinkToEntity(PsiType psiType) {
        PsiClass fieldClass = PsiUtil.resolveClassInClassTypeOnly(psiType);
        return fieldClass != null && MetadataUtil.hasAnnotation(fieldClass, "javax.persistence.Entity");
    }

    private boolean has(PsiField field, String annotationFqn) {
        return MetadataUtil.hasAnnotation(field, annotationFqn);
    }

    private void collectTableAnnotation(PsiClass pc, List<AnnotationInfo> annotations) {
        if (!MetadataUtil.hasAnnotation(pc, "javax.persistence.Table")) {
            String entityName = MetadataUtil.getEntityName(pc);
            if (entityName != null) {
                String tableName = NamingUtil.entityNameToTableName(entityName);

                String tableAnnotation = String.format("@%s(name = \"%s\")", "javax.persistence.Table", tableName);
                annotations.add(new AnnotationInfo(pc, tableAnnotation));
            }
        }
    }

    private void collectMetaProperties(List<AnnotationInfo> annotations, PsiField[] fields) {
        for (PsiField field : fields) {
            PsiModifierList modifierList = field.getModifierList();
            if (modifierList != null &&
                    (modifierList.hasModifierProperty(PsiModifier.STATIC) ||
                            modifierList.hasModifierProperty(PsiModifier.FINAL))) {
                continue;
            }

            if (MetadataUtil.hasAnnotation(field, "com.telsaria.chile.core.annotations.MetaProperty")) {
                continue;
            }

            annotations.add(new AnnotationInfo(field, "@com.telsaria.chile.core.annotations.MetaProperty"));
        }
    }
}
