/*
 * Reads annotation attributes from PSI as plain values: strings, string lists, longs, booleans,
 * enum constant names and nested annotations. Overloads taking a PsiModifierListOwner first look
 * the annotation up by qualified name and return null when it is absent, then hand off to the
 * PsiAnnotation overload. Where findDeclaredAttributeValue is used, only attributes written in the
 * source count; findAttributeValue also yields the annotation type's default values.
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
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extended facade for {@link AnnotationUtil}
 */
public class CubaAnnotationUtil extends AnnotationUtil {

    /**
     * Accepts both the array form {"a", "b"} and a single literal "a", giving ["a", "b"] or ["a"].
     * A null attr names the value attribute. Any other value shape gives an empty list.
     */
    public static Collection<String> getArrayAttributeValue(
            PsiAnnotation anno, @Nullable String attr) {
        PsiAnnotationMemberValue value = anno.findAttributeValue(attr);
        List<String> result = new ArrayList<>();
        if (value instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue element : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                processLiteralValue(result, element);
            }
        } else if (value instanceof PsiLiteral) {
            processLiteralValue(result, value);
        }
        return result;
    }

    /**
     * Blank or null string literals are dropped. A literal whose value is a List is added element
     * by element. A non-literal element such as the constant reference Foo.BAR adds its source
     * text "Foo.BAR" without evaluating it.
     */
    private static void processLiteralValue(List<String> result, PsiAnnotationMemberValue element) {
        if (element instanceof PsiLiteral) {
            Object value = ((PsiLiteral) element).getValue();
            if (value instanceof List) {
                result.addAll((Collection<? extends String>) value);
            } else {
                String strValue = ((String) value);
                if (StringUtils.isNotBlank(strValue))
                    result.add(strValue);
            }
        } else {
            String text = element.getText();
            if (StringUtils.isNotBlank(text))
                result.add(text);
        }
    }

    /**
     * Delegates to the inherited AnnotationUtil overload once the annotation is found.
     */
    public static @Nullable String getStringAttributeValue(PsiModifierListOwner listOwner, String annotation, String attr) {
        final PsiAnnotation anno = AnnotationUtil.findAnnotation(listOwner, annotation);
        return anno == null ? null : getStringAttributeValue(anno, attr);
    }

    /**
     * Substitutes defaultValue whenever the lookup yields null, including when the attribute is
     * absent.
     */
    public static String getStringAttributeValue(PsiAnnotation anno, String attr, String defaultValue) {
        String value = getStringAttributeValue(anno, attr);
        return value != null ? value : defaultValue;
    }

    public static String getDeclaredStringAttributeValue(PsiModifierListOwner listOwner, String annotation, String attr) {
        final PsiAnnotation anno = AnnotationUtil.findAnnotation(listOwner, annotation);
        return anno == null ? null : getDeclaredStringAttributeValue(anno, attr);
    }

    public static @Nullable Long getDeclaredLongAttributeValue(
            @NotNull PsiAnnotation anno, @Nullable String attr) {
        final PsiAnnotationMemberValue value = anno.findDeclaredAttributeValue(attr);
        // Evaluates the attribute as a constant expression, so 60 * 1000 gives 60000 and an int
        // result is widened to long. A result that is not numeric yields null.
        Object computed = JavaPsiFacade.getInstance(anno.getProject()).getConstantEvaluationHelper()
                .computeConstantExpression(value);
        return computed instanceof Number ? ((Number) computed).longValue() : null;
    }

    public static Long getDeclaredLongAttributeValue(PsiModifierListOwner listOwner, String annotation, String attr) {
        final PsiAnnotation anno = AnnotationUtil.findAnnotation(listOwner, annotation);
        return anno == null ? null : getDeclaredLongAttributeValue(anno, attr);
    }

    public static @Nullable PsiAnnotation findAnnotationBySimpleName(@Nullable PsiModifierListOwner element,
                                                           @NotNull String simpleName) {
        if (element == null) {
            return null;
        }
        for (PsiAnnotation psiAnnotation : element.getAnnotations()) {
            String qualifiedName = psiAnnotation.getQualifiedName();
            if (!StringUtils.isBlank(qualifiedName) && simpleName.equals(ClassUtil.extractClassName(qualifiedName))) {
                return psiAnnotation;
            }
        }
        return null;
    }

    /**
     * Collects nested annotations of the given qualified type, whether the attribute holds one
     * annotation or an array of them. Other elements are ignored, and no match gives an empty
     * list.
     */
    public static Collection<PsiAnnotation> getArrayValueAnnotations(PsiAnnotation anno, String attr, String qualifiedName) {
        List<PsiAnnotation> result = new ArrayList<>();
        PsiAnnotationMemberValue value = anno.findAttributeValue(attr);
        if ((value instanceof PsiAnnotation) && qualifiedName.equals(((PsiAnnotation) value).getQualifiedName())) {
            result.add((PsiAnnotation) value);
        } else if (value instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue element : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                if ((element instanceof PsiAnnotation) && qualifiedName.equals(((PsiAnnotation) element).getQualifiedName())) {
                    result.add((PsiAnnotation) element);
                }
            }
        }
        return result;
    }

    /**
     * Names are tried in order and blank ones are skipped, but the first declared name decides.
     * For ("enabled", "value") with enabled = "yes", the result is null even if value = true.
     */
    public static @Nullable Boolean getDeclaredBooleanAttributeValue(PsiAnnotation anno, String... attributeNames) {
        for (String attr : attributeNames) {
            if (StringUtils.isNotBlank(attr)) {
                final PsiAnnotationMemberValue value = anno.findDeclaredAttributeValue(attr);
                if (value != null) {
                    Object computed = JavaPsiFacade.getInstance(anno.getProject()).getConstantEvaluationHelper()
                            .computeConstantExpression(value);
                    return computed instanceof Boolean ? (Boolean) computed : null;
                }
            }
        }
        return null;
    }

    public static @Nullable String getDeclaredEnumStringValue(PsiModifierListOwner listOwner, String annotation, String attr) {
        final PsiAnnotation a = AnnotationUtil.findAnnotation(listOwner, annotation);
        return a == null ? null : getDeclaredEnumStringValue(a, attr);
    }

    public static @Nullable String getDeclaredEnumStringValue(PsiAnnotation anno, String attr) {
        // Because findAttributeValue is used, a default enum value from the annotation type is
        // returned too. A reference that does not resolve to an enum constant gives null.
        final PsiAnnotationMemberValue value = anno.findAttributeValue(attr);
        if (value instanceof PsiReferenceExpression) {
            // reference resolved to an enum constant
            final PsiElement e = ((PsiReferenceExpression) value).resolve();
            return e instanceof PsiEnumConstant ? ((PsiEnumConstant) e).getName() : null;
        } else if (value instanceof PsiLiteral) {
            // literal: take the part after the last dot, or the whole text
            String reference = StringUtils.substringAfterLast(value.getText(), ".");
            return reference == null || reference.isEmpty() ? value.getText() : reference;
        }
        return null;
    }
}
