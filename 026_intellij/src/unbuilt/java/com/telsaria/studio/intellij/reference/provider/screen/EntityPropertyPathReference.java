/*
 * Splits a dotted entity property path in an XML attribute value into one reference per segment,
 * each resolving to the member named by its own segment. createArray works out the text ranges,
 * and resolve walks from entityClassName through each segment's property type, using SearchHelper
 * and MetadataUtil, until it reaches propertyIndex. getVariants resolves the part before the last
 * dot to pick the class whose properties are offered, then lists its fields (inherited ones
 * included) and meta-property methods. When collectionProperty is set, the listed fields and
 * methods are restricted to collection kinds. Paths starting with "+" are treated as soft.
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

public class EntityPropertyPathReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    public static final EntityPropertyPathReference[] EMPTY_ARRAY = new EntityPropertyPathReference[]{};

    private String entityClassName;
    private String propertyPath;
    /**
     * Zero-based index of the path segment this reference covers; it matches the position in
     * `propertyPath.split("\\.")`.
     */
    private int propertyIndex;

    private boolean collectionProperty;

    public EntityPropertyPathReference(String entityClassName, @Nullable String propertyPath, int partPosition, TextRange textRange,
                                       XmlAttributeValue element, boolean soft, boolean collectionProperty) {
        super(element, textRange, soft);
        this.entityClassName = entityClassName;
        this.propertyPath = propertyPath;
        this.propertyIndex = partPosition;
        this.collectionProperty = collectionProperty;
    }

    public static EntityPropertyPathReference[] createArray(PsiClass entityClass,
                                                            String propertyPath,
                                                            XmlAttributeValue element,
                                                            boolean soft, boolean collectionProperty) {
        return createArray(entityClass.getQualifiedName(), propertyPath, element, soft, collectionProperty);
    }

    public static EntityPropertyPathReference[] createArray(String entityClassName,
                                                            String propertyPath,
                                                            XmlAttributeValue element,
                                                            boolean soft, boolean collectionProperty) {
        List<EntityPropertyPathReference> result = new ArrayList<>();
        // An empty path still yields one zero-length reference at the start, so the element
        // carries a reference; resolve returns null for it.
        if (StringUtils.isEmpty(propertyPath)) {
            result.add(new EntityPropertyPathReference(entityClassName, propertyPath, 0, new TextRange(0, 0), element, soft, collectionProperty));
            return result.toArray(EMPTY_ARRAY);
        }
        int startOffset = -1;
        int index = 0;
        int dot;
        do {
            dot = propertyPath.indexOf('.', startOffset + 1);
            TextRange range = null;
            // For "a.bc", the first pass has startOffset -1 and dot 1, giving range (1,2) for "a".
            // The second pass has startOffset 1 and dot -1, giving range (3,5) for "bc". Ranges
            // are path indices plus one, which skips the first character of the element text, the
            // opening quote.
            if (dot - 1 >= startOffset + 1) {
                range = new TextRange(startOffset + 2, dot + 1);
            } else if (dot == -1) {
                range = new TextRange((startOffset + 2), propertyPath.length() + 1);
            }
            // An empty segment, as in "a..b", gets no reference, but index still advances, so "b"
            // keeps index 2 in line with split. A trailing dot in "a." gives an empty range (3,3)
            // at the end, so a reference still exists after the dot.
            if (range != null) {
                result.add(new EntityPropertyPathReference(entityClassName, propertyPath, index, range, element, soft, collectionProperty));
            }
            startOffset = dot;
            index++;
        } while (dot >= 0);
        return result.toArray(EMPTY_ARRAY);
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        if (StringUtils.isEmpty(propertyPath)) {
            return null;
        }

        return resolveMember(propertyPath, entityClassName, propertyIndex);
    }

    /**
     * With a non-null index, returns the property at that segment, which may be null. With a null
     * index, returns the last segment's property, but only if every segment, the last included,
     * has a property type name.
     */
    private PsiMember resolveMember(String path, String className, @Nullable Integer index) {
        SearchHelper searchHelper = SearchHelper.getInstance(myElement.getProject());
        String[] parts = path.split("\\.");
        // A path made only of dots, such as ".", splits into no parts.
        if (parts.length == 0) {
            return null;
        }
        PsiClass pc = searchHelper.findEntityClass(className);
        PsiMember result = null;

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (pc == null) {
                return null;
            }
            result = MetadataUtil.getProperty(pc, part);
            if (index != null && i == index) {
                return result;
            }
            String returnIdType = MetadataUtil.getPropertyTypeName(pc, part);
            if (returnIdType == null) {
                return null;
            }
            // Only segments before the last need their type resolved to an entity class, because
            // the next segment is looked up on that class.
            if (i < parts.length - 1) {
                PsiClass idPc = searchHelper.findEntityClass(returnIdType);
                if (idPc == null) {
                    return null;
                }
                pc = idPc;
            }
        }
        // The loop ended before reaching the requested index, for example after a trailing dot
        // that split discarded.
        if (index != null) {
            return null;
        }
        return result;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        String value = myElement.getValue();
        // For "a.b.c" the start is "a.b": the member for "b" is resolved, and its type becomes the
        // class whose properties are offered. Without a dot, or when the start does not resolve to
        // a typed member, the entity class itself is used.
        String start = value != null ? extractPathStart(value) : null;

        String useClassName = entityClassName;
        if (start != null) {
            PsiMember member = resolveMember(start, entityClassName, null);
            if (member != null) {
                String typeName = MetadataUtil.getPropertyTypeName(member);
                if (typeName != null) {
                    useClassName = typeName;
                }
            }
        }

        PsiClass pc = SearchHelper.getInstance(myElement.getProject()).findEntityClass(useClassName);
        if (pc != null) {
            return collectVariants(pc).toArray(new Object[]{});
        } else {
            return PsiReference.EMPTY_ARRAY;
        }
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        String entityShortName = NamingUtil.getShortClassName(entityClassName);
        return String.format("Property path \"%s\" is invalid for entity class \"%s\"", propertyPath, entityShortName);
    }

    private List<Object> collectVariants(PsiClass pc) {
        List<Object> result = new ArrayList<>();
        List<PsiField> fields = collectFields(pc);
        for (PsiField field : fields) {
            String type = ClassPropertyCompletionHelper.getFieldType(field);
            result.add(CubaLookupElements.element(field.getName(), type));
        }

        // In collection mode, meta-property methods whose return type is not a collection are
        // skipped.
        List<PsiMethod> annotatedMethods = MetadataUtil.collectMetaPropertyMethods(pc);
        for (PsiMethod method : annotatedMethods) {
            if (collectionProperty && !MetadataUtil.isCollectionType(method.getReturnType())) {
                continue;
            }
            result.add(ClassPropertyCompletionHelper.createLookupElement(method));
        }

        return result;
    }

    @Nullable
    private String extractPathStart(String value) {
        int lastDot = value.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }
        return value.substring(0, lastDot);
    }

    private List<PsiField> collectFields(PsiClass pc) {
        List<PsiField> fields = new ArrayList<>();
        // Recursing into the superclass first places inherited fields ahead of the class's own
        // fields.
        PsiClass sc = pc.getSuperClass();
        if (sc != null) {
            fields.addAll(collectFields(sc));
        }
        // Single mode adds the annotated single fields and meta properties, while collection mode
        // adds the annotated multi fields and all reference fields.
        if (!collectionProperty) {
            fields.addAll(MetadataUtil.getAnnotatedSingleFields(pc));
            fields.addAll(MetadataUtil.getMetaProperties(pc));
        } else {
            fields.addAll(MetadataUtil.getAnnotatedMultiFields(pc));
            fields.addAll(MetadataUtil.collectAllReferenceFields(pc));
        }

        return fields;
    }

    @Override
    public boolean isSoft() {
        // The path is soft when the constructor asked for it, or when it begins with "+".
        return super.isSoft() || (propertyPath != null && propertyPath.startsWith("+"));
    }
}
