/*
 * Helpers that read attribute values from annotations in IntelliJ's PSI (the parsed-source model):
 * strings, longs, booleans, enum constant names, string arrays and nested annotations. Methods
 * whose names contain "Declared" look only at attributes written in the source, while the others
 * also fall back to the annotation type's default. Overloads that take a PsiModifierListOwner
 * first locate the annotation by qualified name with the inherited AnnotationUtil.findAnnotation,
 * then delegate to the PsiAnnotation overload, returning null when the annotation is absent.
 * Scalar results come from IntelliJ's constant evaluator, so constant expressions and references
 * to constants resolve to their values.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.ClassUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaAnnotationUtil extends AnnotationUtil {
    /**
     * Accepts both the array form and a single bare literal, so value = {"a"} and value = "a" both
     * give ["a"]. Any other value shape, or no value at all, gives an empty list rather than null.
     */
    public static Collection<String> getArrayAttributeValue(PsiAnnotation annotation, @Nullable String attributeName) {
        PsiAnnotationMemberValue value = annotation.findAttributeValue(attributeName);

        ArrayList<String> result = new ArrayList<>();

        if (value instanceof PsiArrayInitializerMemberValue) {
            PsiAnnotationMemberValue[] initializers = ((PsiArrayInitializerMemberValue) value).getInitializers();
            for (PsiAnnotationMemberValue initializer: initializers) {
                processLiteralValue(result, initializer);
            }
        } else if (value instanceof PsiLiteral) {
            processLiteralValue(result, value);
        }

        return result;
    }

    /**
     * Adds one element's contribution to list. A string literal is added when it is not blank, and
     * a literal whose value is a List is added in full. A non-literal element, such as a reference
     * to a constant, contributes its raw source text, not its value. For example, {"a", " ",
     * MY_CONST} yields ["a", "MY_CONST"].
     */
    private static void processLiteralValue(List<String> list, PsiAnnotationMemberValue initializer) {
        if (initializer instanceof PsiLiteral) {
            Object literalValue = ((PsiLiteral) initializer).getValue();
            if (literalValue instanceof List) {
                list.addAll(((Collection<String>) literalValue));
            } else {
                String literal = (String) literalValue;
                if (StringUtils.isNotBlank(literal)) {
                    list.add(literal);
                }
            }
        } else {
            String text = initializer.getText();
            if (StringUtils.isNotBlank(text)) {
                list.add(text);
            }
        }
    }

    @Nullable
    public static String getStringAttributeValue(PsiModifierListOwner owner, String annotationName, String attributeName) {
        PsiAnnotation annotation = findAnnotation(owner, annotationName);
        return annotation == null ? null : getStringAttributeValue(annotation, attributeName);
    }

    /**
     * The default is used both when the attribute is missing and when its value does not evaluate
     * to a constant String.
     */
    public static String getStringAttributeValue(PsiAnnotation annotation, String attributeName, String defaultValue) {
        @Nullable String value = getStringAttributeValue(annotation, attributeName);
        return value != null ? value : defaultValue;
    }

    public static String getDeclaredStringAttributeValue(PsiModifierListOwner owner, String annotationName, String attributeName) {
        PsiAnnotation annotation = findAnnotation(owner, annotationName);
        return annotation == null ? null : getDeclaredStringAttributeValue(annotation, attributeName);
    }

    @Nullable
    public static Long getDeclaredLongAttributeValue(@NotNull PsiAnnotation anno, @Nullable String name) {
        // Only an attribute written in the source counts. A missing one gives a null value, which
        // the evaluator is expected to turn into a non-Number result and so a null return.
        PsiAnnotationMemberValue value = anno.findDeclaredAttributeValue(name);
        Object result = JavaPsiFacade.getInstance(anno.getProject()).getConstantEvaluationHelper().computeConstantExpression(value);
        // Any numeric constant is narrowed with longValue(), so 42 gives 42L and 2.7 would give
        // 2L.
        return result instanceof Number ? ((Number)result).longValue() : null;
    }

    /**
     * Like getDeclaredLongAttributeValue, but an attribute that is not written gives the annotation
     * type's default.
     */
    @Nullable
    public static Long getLongAttributeValue(@NotNull PsiAnnotation anno, @Nullable String name) {
        PsiAnnotationMemberValue value = anno.findAttributeValue(name);
        Object result = JavaPsiFacade.getInstance(anno.getProject()).getConstantEvaluationHelper().computeConstantExpression(value);
        return result instanceof Number ? ((Number)result).longValue() : null;
    }

    /**
     * The attribute's constant boolean value; an attribute that is not written gives the
     * annotation type's default. Null when there is none or it is not a constant boolean.
     */
    @Nullable
    public static Boolean getBooleanAttributeValue(@NotNull PsiAnnotation anno, @Nullable String name) {
        PsiAnnotationMemberValue value = anno.findAttributeValue(name);
        Object result = JavaPsiFacade.getInstance(anno.getProject()).getConstantEvaluationHelper().computeConstantExpression(value);
        return result instanceof Boolean ? (Boolean) result : null;
    }

    public static Long getDeclaredLongAttributeValue(PsiModifierListOwner owner, String annotationName, String attributeName) {
        PsiAnnotation annotation = findAnnotation(owner, annotationName);
        return annotation == null ? null : getDeclaredLongAttributeValue(annotation, attributeName);
    }

    /**
     * Matches on the simple class name only, so "Table" finds com.example.Table. If several
     * annotations share that simple name, the first in declaration order is returned.
     */
    @Nullable
    public static PsiAnnotation findAnnotationBySimpleName(@Nullable PsiModifierListOwner listOwner, @NotNull String simpleName) {
        if (listOwner == null) {
            return null;
        }

        for (PsiAnnotation annotation: listOwner.getAnnotations()) {
            String qualifiedName = annotation.getQualifiedName();
            // Annotations whose qualified name cannot be determined are skipped.
            if (!StringUtils.isBlank(qualifiedName)) {
                String className = ClassUtil.extractClassName(qualifiedName);
                if (simpleName.equals(className)) {
                    return annotation;
                }
            }
        }

        return null;
    }

    /**
     * The attribute may hold one nested annotation or an array of them. Only annotations whose
     * qualified name equals annotationFqn exactly are kept, and the result is an empty list when
     * none match.
     */
    public static Collection<PsiAnnotation> getArrayValueAnnotations(PsiAnnotation annotation, String attributeName, String annotationFqn) {
        List<PsiAnnotation> result = new ArrayList<>();
        PsiAnnotationMemberValue valueElement = annotation.findAttributeValue(attributeName);
        if (valueElement instanceof PsiAnnotation && annotationFqn.equals(((PsiAnnotation) valueElement).getQualifiedName())) {
            result.add(((PsiAnnotation) valueElement));
        } else if (valueElement instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue member : ((PsiArrayInitializerMemberValue) valueElement).getInitializers()) {
                if (member instanceof PsiAnnotation && annotationFqn.equals(((PsiAnnotation) member).getQualifiedName())) {
                    result.add((PsiAnnotation) member);
                }
            }
        }

        return result;
    }

    /**
     * Tries the attribute names in order and skips blank ones. The first name actually written on
     * the annotation decides the result, even when its value is not a constant boolean; in that
     * case null is returned without trying the later names.
     */
    @Nullable
    public static Boolean getDeclaredBooleanAttributeValue(PsiAnnotation anno, String ... attrMethodNames) {
        for (String attr : attrMethodNames) {
            if (StringUtils.isNotBlank(attr)) {
                PsiAnnotationMemberValue value = anno.findDeclaredAttributeValue(attr);
                if (value != null) {
                    Object result = JavaPsiFacade.getInstance(anno.getProject()).getConstantEvaluationHelper().computeConstantExpression(value);
                    return result instanceof Boolean ? (Boolean) result : null;
                }
            }
        }

        return null;
    }

    @Nullable
    public static String getDeclaredEnumStringValue(PsiModifierListOwner owner, String annotationName, String attributeName) {
        PsiAnnotation annotation = findAnnotation(owner, annotationName);
        return annotation == null ? null : getDeclaredEnumStringValue(annotation, attributeName);
    }

    @Nullable
    public static String getDeclaredEnumStringValue(PsiAnnotation anno, String attrName) {
        PsiAnnotationMemberValue value = anno.findAttributeValue(attrName);
        if (value instanceof PsiReferenceExpression) {
            PsiElement element = ((PsiReferenceExpression) value).resolve();
            return element instanceof PsiEnumConstant ? ((PsiEnumConstant) element).getName() : null;
        } else if (value instanceof PsiLiteral) {
            // For a literal, the text after the last dot is kept, so "Kind.BASIC" gives "BASIC".
            // Text with no dot makes substringAfterLast return an empty string, and the whole text
            // is used instead.
            String valueStr = StringUtils.substringAfterLast(value.getText(), ".");
            if (valueStr == null || valueStr.isEmpty()) {
                valueStr = value.getText();
            }
            return valueStr;
        }
        return null;
    }

    @Nullable
    public static String getStringAttributeValue(@NotNull PsiAnnotation anno, @Nullable String attributeName) {
        return getStringAttributeValue(anno.findAttributeValue(attributeName));
    }

    @Nullable
    public static String getDeclaredStringAttributeValue(@NotNull PsiAnnotation anno, @Nullable String attributeName) {
        return getStringAttributeValue(anno.findDeclaredAttributeValue(attributeName));
    }

    @Nullable
    public static String getStringAttributeValue(@Nullable PsiAnnotationMemberValue value) {
        if (value == null) {
            return null;
        }
        Object result = JavaPsiFacade.getInstance(value.getProject()).getConstantEvaluationHelper().computeConstantExpression(value);
        return result instanceof String ? (String) result : null;
    }

    @NotNull
    public static List<PsiAnnotationMemberValue> arrayAttributeValues(@Nullable PsiAnnotationMemberValue value) {
        if (value instanceof PsiArrayInitializerMemberValue) {
            return Arrays.asList(((PsiArrayInitializerMemberValue) value).getInitializers());
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }
}
