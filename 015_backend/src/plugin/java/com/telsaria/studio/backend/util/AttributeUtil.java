package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads the JPA mapping of an entity attribute from its PSI member (a field, or the getter of a
 * meta property).
 */
public class AttributeUtil {

    private static final String[] RELATION_ANNOTATIONS = {JavaPersistence.ONE_TO_ONE, JavaPersistence.ONE_TO_MANY,
            JavaPersistence.MANY_TO_ONE, JavaPersistence.MANY_TO_MANY};

    private static final String[] PERSISTENT_ANNOTATIONS = {JavaPersistence.COLUMN, JavaPersistence.ID,
            JavaPersistence.EMBEDDED_ID, JavaPersistence.EMBEDDED, JavaPersistence.VERSION, JavaPersistence.LOB,
            JavaPersistence.JOIN_COLUMN, JavaPersistence.JOIN_COLUMNS, JavaPersistence.JOIN_TABLE,
            JavaPersistence.ONE_TO_ONE, JavaPersistence.ONE_TO_MANY, JavaPersistence.MANY_TO_ONE,
            JavaPersistence.MANY_TO_MANY, JavaPersistence.ELEMENT_COLLECTION};

    /**
     * The field's type, or the method's return type; null for any other member.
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
     * The class the member's type refers to; for a collection type, its element class (the last
     * type argument). Null for primitives, arrays and unresolved types.
     */
    @Nullable
    public static PsiClass getReferencedClass(PsiMember member) {
        PsiType type = getMemberType(member);
        if (!(type instanceof PsiClassType)) {
            return null;
        }
        PsiType[] parameters = ((PsiClassType) type).getParameters();
        if (MetadataUtil.isCollectionType(type) && parameters.length > 0) {
            return PsiUtil.resolveClassInClassTypeOnly(parameters[parameters.length - 1]);
        }
        return ((PsiClassType) type).resolve();
    }

    /**
     * The column name that the entity designer generates for the field's attribute, by its name and
     * mapping (see EntityDesignHelper.generateAttributeColumnName).
     */
    @Nullable
    public static String generateAttributeColumnName(PsiField field) {
        return EntityDesignHelper.generateAttributeColumnName(field.getName(), getMappingType(field), null, null, true);
    }

    /**
     * Embedded for @Embedded/@EmbeddedId, composition or association for a relation (by
     * @Composition) or any other entity-typed member, enum for an enum type, otherwise datatype.
     */
    public static MappingType getMappingType(PsiMember member) {
        if (MetadataUtil.hasOneOfAnnotations(member, JavaPersistence.EMBEDDED, JavaPersistence.EMBEDDED_ID)) {
            return MappingType.EMBEDDED;
        }
        PsiClass referencedClass = getReferencedClass(member);
        if (MetadataUtil.hasOneOfAnnotations(member, RELATION_ANNOTATIONS)
                || (referencedClass != null && MetadataUtil.isEntity(referencedClass))) {
            return MetadataUtil.hasAnnotation(member, JavaPersistence.COMPOSITION)
                    ? MappingType.COMPOSITION : MappingType.ASSOCIATION;
        }
        if (referencedClass != null && referencedClass.isEnum()) {
            return MappingType.ENUM;
        }
        return MappingType.DATATYPE;
    }

    /**
     * The @JoinColumn annotations held by the given attribute of the annotation (one or an array),
     * as join column name to referenced column name, in declaration order.
     */
    public static Map<String, String> getJoinColumns(PsiAnnotation annotation, String attributeName) {
        Map<String, String> result = new LinkedHashMap<>();
        for (PsiAnnotation joinColumn : CubaAnnotationUtil.getArrayValueAnnotations(annotation, attributeName, JavaPersistence.JOIN_COLUMN)) {
            result.put(CubaAnnotationUtil.getDeclaredStringAttributeValue(joinColumn, "name"),
                    CubaAnnotationUtil.getDeclaredStringAttributeValue(joinColumn, "referencedColumnName"));
        }
        return result;
    }

    /**
     * The model of a @JoinTable annotation: its name and its first join and inverse join columns.
     */
    public static JoinTable createJoinTable(PsiAnnotation annotation) {
        return new JoinTable(CubaAnnotationUtil.getDeclaredStringAttributeValue(annotation, "name"),
                createJoinColumn(annotation, "joinColumns"),
                createJoinColumn(annotation, "inverseJoinColumns"));
    }

    private static JoinColumn createJoinColumn(PsiAnnotation joinTable, String attributeName) {
        Collection<PsiAnnotation> joinColumns = CubaAnnotationUtil.getArrayValueAnnotations(joinTable, attributeName, JavaPersistence.JOIN_COLUMN);
        if (joinColumns.isEmpty()) {
            return new JoinColumn();
        }
        PsiAnnotation joinColumn = joinColumns.iterator().next();
        return new JoinColumn(CubaAnnotationUtil.getDeclaredStringAttributeValue(joinColumn, "name"),
                CubaAnnotationUtil.getDeclaredStringAttributeValue(joinColumn, "referencedColumnName"));
    }

    public static boolean isIdField(PsiField field) {
        return MetadataUtil.hasOneOfAnnotations(field, JavaPersistence.ID, JavaPersistence.EMBEDDED_ID);
    }

    /**
     * A field is persistent when it carries a JPA mapping annotation and is not @Transient.
     */
    public static boolean isPersistent(@Nullable PsiField field) {
        return field != null
                && !MetadataUtil.hasAnnotation(field, JavaPersistence.TRANSIENT)
                && MetadataUtil.hasOneOfAnnotations(field, PERSISTENT_ANNOTATIONS);
    }

    /**
     * The name declared in @Column, else in @JoinColumn; null when neither declares one.
     */
    @Nullable
    public static String getColumnName(PsiField field) {
        String name = CubaAnnotationUtil.getDeclaredStringAttributeValue(field, JavaPersistence.COLUMN, "name");
        if (name == null) {
            name = CubaAnnotationUtil.getDeclaredStringAttributeValue(field, JavaPersistence.JOIN_COLUMN, "name");
        }
        return name;
    }
}
