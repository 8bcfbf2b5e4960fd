/*
 * Marks a method as implicitly used when its declaring class carries a NamePattern annotation
 * whose value starts with "#" followed by that method's name. The pattern string is split on "|",
 * and only the first field is trimmed and inspected, e.g. "#getCaption|name,code" yields
 * "getCaption".
 */
package com.telsaria.studio.intellij.usages;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class EntityNamePatternUsageProvider implements ImplicitUsageProvider {
    @Override
    public boolean isImplicitUsage(PsiElement element) {
        return (element instanceof PsiMethod) && isNamePatternUsedMethod((PsiMethod) element);
    }

    private boolean isNamePatternUsedMethod(PsiMethod method) {
        // Methods whose parent is not a class are rejected.
        if (!(method.getParent() instanceof PsiClass)) {
            return false;
        }

        PsiClass psiClass = (PsiClass) method.getParent();
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(psiClass,
                "com.telsaria.chile.core.annotations.NamePattern");

        if (annotation == null) {
            return false;
        }

        PsiAnnotationMemberValue annotationParam = annotation.findAttributeValue(null);

        // Only a literal value is examined; a value given through a constant reference is not
        // followed and yields false.
        if (!(annotationParam instanceof PsiLiteralExpression)) {
            return false;
        }

        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(psiClass.getProject());
        Object namePatternStr = javaPsiFacade.getConstantEvaluationHelper()
                .computeConstantExpression(annotationParam);

        if (namePatternStr instanceof String) {
            String methodName = getMethodName((String) namePatternStr);
            return methodName != null && methodName.equals(method.getName());
        }

        return false;
    }

    @Nullable
    private String getMethodName(String namePatternStr) {
        if (StringUtils.isBlank(namePatternStr)) {
            return null;
        }

        String[] fields = namePatternStr.split("\\|");
        // A string made only of separators, such as "|", splits into an empty array because
        // trailing empty fields are dropped.
        if (fields.length == 0) {
            return null;
        }

        String patternStr = fields[0].trim();

        // Requires at least one character after '#', so "#" alone gives null; a first field
        // without '#' is a plain field list and names no method.
        if (patternStr.length() > 1 && patternStr.charAt(0) == '#') {
            return patternStr.substring(1);
        }

        return null;
    }

    @Override
    public boolean isImplicitRead(PsiElement element) {
        return false;
    }

    @Override
    public boolean isImplicitWrite(PsiElement element) {
        return false;
    }
}
