package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads the JPA mapping of an entity attribute (a field, or a getter of a meta property) from its
 * PSI: its declared type, the class it refers to, its mapping kind, its column and join columns.
 */
public class AttributeUtil {

    private static final String JOIN_COLUMN = "javax.persistence.JoinColumn";

    /**
     * The declared type of the member: a field's type or a method's return type, generic
     * arguments included (e.g. java.util.List&lt;com.x.Order&gt;). Null for any other member.
     */
    @Nullable
    public static PsiType getMemberType(PsiMember member) {
        if (member instanceof PsiField) {
            return ((PsiField) member).getType();
        }
        if (member instanceof PsiMethod) {
            return ((PsiMethod) member).getReturnType();
        }
        return null;
    }

    /**
     * The class the attribute refers to. A type with one type argument, such as List&lt;Order&gt;,
     * refers to its element class (see MetadataUtil.getPropertyType). Null for primitive, array
     * and unresolved types.
     */
    @Nullable
    public static PsiClass getReferencedClass(PsiMember member) {
        PsiType type = MetadataUtil.getPropertyType(member);
        return type == null ? null : PsiUtil.resolveClassInClassTypeOnly(type);
    }

    /**
     * EMBEDDED for @Embedded/@EmbeddedId members and references to an embeddable; for relation
     * annotations and references to an entity COMPOSITION when the member carries @Composition,
     * otherwise ASSOCIATION; ENUM for an enum type; DATATYPE for everything else.
     */
    public static MappingType getMappingType(PsiMember member) {
        if (MetadataUtil.hasOneOfAnnotations(member, "javax.persistence.Embedded", "javax.persistence.EmbeddedId")) {
            return MappingType.EMBEDDED;
        }
        boolean relation = MetadataUtil.hasOneOfAnnotations(member,
                "javax.persistence.OneToOne", "javax.persistence.OneToMany",
                "javax.persistence.ManyToOne", "javax.persistence.ManyToMany");
        PsiClass referencedClass = relation ? null : getReferencedClass(member);
        if (!relation && referencedClass != null) {
            if (referencedClass.isEnum()) {
                return MappingType.ENUM;
            }
            if (MetadataUtil.isEmbeddable(referencedClass)) {
                return MappingType.EMBEDDED;
            }
            relation = MetadataUtil.isEntity(referencedClass);
        }
        if (relation) {
            return MetadataUtil.hasAnnotation(member, JavaPersistence.COMPOSITION)
                    ? MappingType.COMPOSITION : MappingType.ASSOCIATION;
        }
        return MappingType.DATATYPE;
    }

    /**
     * The @JoinColumn annotations held by the given attribute of the annotation (a single one or
     * an array), as join column name to referenced column name, in declaration order.
     */
    public static Map<String, String> getJoinColumns(PsiAnnotation annotation, String attributeName) {
        Map<String, String> joinColumns = new LinkedHashMap<>();
        for (PsiAnnotation joinColumn : CubaAnnotationUtil.getArrayValueAnnotations(annotation, attributeName, JOIN_COLUMN)) {
            joinColumns.put(CubaAnnotationUtil.getStringAttributeValue(joinColumn, "name"),
                    CubaAnnotationUtil.getStringAttributeValue(joinColumn, "referencedColumnName"));
        }
        return joinColumns;
    }

    /**
     * Reads a @JoinTable annotation: its name and the first of its joinColumns and of its
     * inverseJoinColumns (JoinTable keeps one of each); a missing one is an empty JoinColumn.
     */
    public static JoinTable createJoinTable(PsiAnnotation annotation) {
        return new JoinTable(CubaAnnotationUtil.getStringAttributeValue(annotation, "name"),
                createJoinColumn(annotation, "joinColumns"),
                createJoinColumn(annotation, "inverseJoinColumns"));
    }

    private static JoinColumn createJoinColumn(PsiAnnotation joinTable, String attributeName) {
        Collection<PsiAnnotation> joinColumns = CubaAnnotationUtil.getArrayValueAnnotations(joinTable, attributeName, JOIN_COLUMN);
        if (joinColumns.isEmpty()) {
            return new JoinColumn();
        }
        PsiAnnotation joinColumn = joinColumns.iterator().next();
        return new JoinColumn(CubaAnnotationUtil.getStringAttributeValue(joinColumn, "name"),
                CubaAnnotationUtil.getStringAttributeValue(joinColumn, "referencedColumnName"));
    }

    /**
     * True for the identifier of an entity: a field with @Id or @EmbeddedId.
     */
    public static boolean isIdField(PsiField field) {
        return MetadataUtil.hasOneOfAnnotations(field, "javax.persistence.Id", "javax.persistence.EmbeddedId");
    }

    /**
     * A field is stored when its class is mapped by JPA (a persistent entity, an embeddable or a
     * mapped superclass) and neither @Transient nor the transient modifier excludes it.
     */
    public static boolean isPersistent(PsiField field) {
        if (field.hasModifierProperty(PsiModifier.TRANSIENT)
                || MetadataUtil.hasAnnotation(field, "javax.persistence.Transient")) {
            return false;
        }
        PsiClass psiClass = field.getContainingClass();
        return psiClass != null && (MetadataUtil.isPersistentEntity(psiClass)
                || MetadataUtil.isEmbeddable(psiClass) || MetadataUtil.isMappedSuperclass(psiClass));
    }

    /**
     * The column declared for the field: the name of its @Column, or else of its @JoinColumn.
     * Null when neither declares a name.
     */
    @Nullable
    public static String getColumnName(PsiField field) {
        PsiAnnotation column = AnnotationUtil.findAnnotation(field, "javax.persistence.Column");
        String name = column == null ? null : CubaAnnotationUtil.getStringAttributeValue(column, "name");
        if (name == null) {
            PsiAnnotation joinColumn = AnnotationUtil.findAnnotation(field, JOIN_COLUMN);
            name = joinColumn == null ? null : CubaAnnotationUtil.getStringAttributeValue(joinColumn, "name");
        }
        return name;
    }
}
