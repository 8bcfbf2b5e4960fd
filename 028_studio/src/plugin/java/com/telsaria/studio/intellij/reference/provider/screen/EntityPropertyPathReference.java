/*
 * Turns a dotted entity property path written in an XML attribute value into one IDE reference per
 * path segment, so each segment can be resolved to a class member and offered completion on its
 * own. createArray splits the path and records each segment's text range and position. resolve
 * walks the path from the root entity class through each property's type until it reaches that
 * position. getVariants reads the whole typed value, resolves everything before the last dot to
 * find the class to list properties of, and builds lookup elements from that class's fields and
 * meta-property methods. The collection flag limits both the listed fields and methods to
 * collection-typed properties.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.intellij.completion.ClassPropertyCompletionHelper;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are immutable once built; every reference from one createArray call shares the same
 * root class and full path and differs only in propertyIndex and text range.
 */
public class EntityPropertyPathReference extends PsiReferenceBase<XmlAttributeValue>
        implements EmptyResolveMessageProvider {

    public static final EntityPropertyPathReference[] EMPTY_ARRAY = new EntityPropertyPathReference[0];

    private String entityClassName;
    private String propertyPath;
    /**
     * Zero-based position of the segment this reference covers, counted as String.split on "\\."
     * counts, including empty segments between adjacent dots.
     */
    private int propertyIndex;
    /**
     * When true, completion offers only collection-valued properties (multi fields, reference
     * fields and methods with a collection return type).
     */
    private boolean collectionProperty;

    public EntityPropertyPathReference(String entityClassName, @Nullable String propertyPath, int propertyIndex, TextRange textRange,
                                       XmlAttributeValue xmlTag, boolean soft, boolean collectionProperty) {
        super(xmlTag, textRange, soft);
        this.entityClassName = entityClassName;
        this.propertyPath = propertyPath;
        this.propertyIndex = propertyIndex;
        this.collectionProperty = collectionProperty;
    }

    public static EntityPropertyPathReference[] createArray(PsiClass psiClass, String propertyPath, XmlAttributeValue xmlTag,
                                                            boolean soft, boolean collectionProperties) {
        return createArray(psiClass.getQualifiedName(), propertyPath, xmlTag, soft, collectionProperties);
    }

    public static EntityPropertyPathReference[] createArray(String entityClassName, String propertyPath, XmlAttributeValue xmlTag,
                                                            boolean soft, boolean collectionProperty) {
        List<EntityPropertyPathReference> list = new ArrayList<>();
        // An empty or null path still yields one reference with an empty range at offset 0, so
        // completion works on an empty attribute; its resolve returns null.
        if (StringUtils.isEmpty(propertyPath)) {
            list.add(new EntityPropertyPathReference(entityClassName, propertyPath, 0, new TextRange(0, 0), xmlTag,
                    soft, collectionProperty));
        } else {
            // Scans from dot to dot; start holds the previous dot's index (-1 before the first
            // segment) and end the next dot's index (-1 after the last).
            int start = -1;
            int index = 0;
            do {
                int end = propertyPath.indexOf('.', start + 1);
                TextRange textRange = null;
                // For "a.b": the first pass has start -1 and end 1, giving range (1,2) at index 0;
                // the second has start 1 and end -1, giving range (3,4) at index 1. Ranges are the
                // path offsets plus one, so path index 0 sits at element offset 1.
                if (end - 1 >= start + 1) { // there is property
                    textRange = new TextRange(start + 2, end + 1);
                } else if (end == -1) { // last segment of the path, possibly empty
                    // Reached for the final segment, or with an empty range such as (3,3) for "a."
                    // while the user types after a trailing dot.
                    textRange = new TextRange(start + 2, propertyPath.length() + 1);
                }
                if (textRange != null) {
                    list.add(new EntityPropertyPathReference(entityClassName, propertyPath, index, textRange, xmlTag,
                            soft, collectionProperty));
                }
                // Incremented even when an empty middle segment ("a..b") adds no reference, so
                // indices stay aligned with the array that resolveMember gets from split.
                index++;
                start = end;
            } while (start >= 0);
        }
        return list.toArray(EMPTY_ARRAY);
    }

    @Override
    @Nullable
    public PsiElement resolve() {
        if (StringUtils.isEmpty(propertyPath)) {
            return null;
        }
        return resolveMember(propertyPath, entityClassName, propertyIndex);
    }


    /**
     * With an index, returns the member at that path position, or null if any class or type on the
     * way cannot be found. With a null index, returns the member of the last segment. Trailing
     * empty segments are dropped by split, so the index of a trailing "a." segment is never
     * reached and the method ends with null.
     */
    private PsiMember resolveMember(String propertyPath, String entityClass, @Nullable Integer index) {
        SearchHelper searchHelper = SearchHelper.getInstance(myElement.getProject());
        String[] properties = propertyPath.split("\\.");
        if (properties.length == 0) {
            return null;
        }

        PsiClass currentClass = searchHelper.findEntityClass(entityClass);
        PsiMember member = null;
        for (int i = 0; i < properties.length; i++) {
            String name = properties[i];
            if (currentClass == null) {
                return null;
            }
            member = MetadataUtil.getProperty(currentClass, name);
            if (index != null && i == index) {
                return member;
            }
            String typeName = MetadataUtil.getPropertyTypeName(currentClass, name);
            if (typeName == null) {
                return null;
            }
            // The type of the last segment is not looked up as an entity, so a final property of a
            // non-entity type (such as a string) still resolves.
            if (i < properties.length - 1) {
                PsiClass typeClass = searchHelper.findEntityClass(typeName);
                if (typeClass == null) {
                    return null;
                }
                currentClass = typeClass;
            }
        }
        // Falling out of the loop with an index means the index lay beyond the segments that split
        // produced.
        return index != null ? null : member;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        String enteredStr = myElement.getValue();
        // For a typed value "customer.na" the start is "customer"; with no dot there is no start
        // and the root entity class is used.
        String pathStart = enteredStr != null ? extractPathStart(enteredStr) : null;
        String className = entityClassName;
        if (pathStart != null) {
            // Resolved with a null index so the member of the whole prefix is returned; its type
            // then becomes the class whose properties are offered.
            PsiMember member = resolveMember(pathStart, entityClassName, null);
            if (member != null) {
                String typeName = MetadataUtil.getPropertyTypeName(member);
                if (typeName != null) {
                    className = typeName;
                }
            }
        }
        SearchHelper searchHelper = SearchHelper.getInstance(myElement.getProject());
        PsiClass psiClass = searchHelper.findEntityClass(className);
        if (psiClass != null) {
            List<Object> list = collectVariants(psiClass);
            return list.toArray(new Object[list.size()]);
        }
        // Returned when the target class cannot be found; it is an empty array, so no variants are
        // shown.
        return PsiReference.EMPTY_ARRAY;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        String childClass = NamingUtil.getShortClassName(entityClassName);
        return String.format("Property path \"%s\" is invalid for entity class \"%s\"", propertyPath, childClass);
    }

    /**
     * Field lookups come first, then meta-property methods; a property reachable both ways may
     * appear twice.
     */
    private List<Object> collectVariants(PsiClass entityClass) {
        List<Object> variants = new ArrayList<>();

        for (PsiField field: collectFields(entityClass)) {
            String shortClassName = ClassPropertyCompletionHelper.getFieldType(field);
            variants.add(CubaLookupElements.element(field.getName(), shortClassName));
        }

        // The raw List cast bridges the element type returned by collectMetaPropertyMethods to
        // PsiMethod.
        for (PsiMethod method: (List<PsiMethod>) (List) MetadataUtil.collectMetaPropertyMethods(entityClass)) {
            if (collectionProperty) {
                if (!MetadataUtil.isCollectionType(method.getReturnType())) {
                    continue;
                }
            }
            variants.add(ClassPropertyCompletionHelper.createLookupElement(method));
        }

        return variants;
    }

    @Nullable
    private String extractPathStart(String enteredStr) {
        int lastDot = enteredStr.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        } else {
            return enteredStr.substring(0, lastDot);
        }
    }

    /**
     * Recurses up the superclass chain first, so inherited fields are listed before the fields
     * declared in the class itself.
     */
    private List<PsiField> collectFields(PsiClass psiClass) {
        List<PsiField> fields = new ArrayList<>();
        PsiClass superClass = psiClass.getSuperClass();
        if (superClass != null) {
            fields.addAll(collectFields(superClass));
        }

        if (!collectionProperty) {
            fields.addAll(MetadataUtil.getAnnotatedSingleFields(psiClass));
            fields.addAll(MetadataUtil.getMetaProperties(psiClass));
        } else {
            fields.addAll(MetadataUtil.getAnnotatedMultiFields(psiClass));
            fields.addAll(MetadataUtil.collectAllReferenceFields(psiClass));
        }

        return fields;
    }

    @Override
    public boolean isSoft() {
        // A path starting with "+" is also treated as soft, so failing to resolve it is not
        // reported as an error.
        return super.isSoft() || (propertyPath != null && propertyPath.startsWith("+"));
    }
}
