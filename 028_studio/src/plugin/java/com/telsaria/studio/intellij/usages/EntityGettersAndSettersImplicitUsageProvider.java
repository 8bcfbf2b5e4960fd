/*
 * Marks getters and setters of entity classes as implicitly used when the attribute they access is
 * referenced through an entity property path or a nested data object property reference. The
 * method name is parsed by regex; a getter must take no parameters and a setter exactly one. The
 * captured part is uncapitalized to give the attribute name, e.g. "getFirstName" -> "FirstName" ->
 * "firstName". MetadataUtil resolves that attribute, and ReferencesSearch collects every reference
 * to it for filtering.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.reference.provider.screen.EntityPropertyPathReference;
import com.telsaria.studio.intellij.reference.provider.screen.NestedDataObjectPropertyReference;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EntityGettersAndSettersImplicitUsageProvider implements ImplicitUsageProvider {

    /**
     * matches() must cover the whole name, and an upper-case letter must follow the prefix, so
     * "get", "getter" or "settle" never match.
     */
    private static final Pattern GETTER = Pattern.compile("get([A-Z]+\\w*)");
    private static final Pattern SETTER = Pattern.compile("set([A-Z]+\\w*)");

    @Override
    public boolean isImplicitUsage(PsiElement element) {
        if (!(element instanceof PsiMethod)) {
            return false;
        }

        PsiMethod psiMethod = (PsiMethod) element;
        // Nearest enclosing class of the method; a non-entity class ends the check.
        PsiClass psiClass = PsiTreeUtil.getParentOfType(element, PsiClass.class);
        if (!MetadataUtil.isEntity(psiClass)) {
            return false;
        }

        String methodName = psiMethod.getName();

        String property = null;
        Matcher matcher = GETTER.matcher(methodName);
        if (matcher.matches()) {
            if (psiMethod.getParameterList().isEmpty()) {
                property = matcher.group(1);
            }
        } else {
            Matcher setterMatcher = SETTER.matcher(methodName);
            if (setterMatcher.matches()) {
                if (psiMethod.getParameterList().getParameters().length == 1) {
                    property = setterMatcher.group(1);
                }
            } else {
                return false;
            }
        }
        // Still null when the name matched but the parameter count did not fit.
        if (property == null) {
            return false;
        }
        property = StringUtils.uncapitalize(property);

        PsiMember attribute = MetadataUtil.getActualProperty(psiClass, property);
        if (attribute == null) {
            return false;
        }
        // All references are gathered, then filtered; plain Java calls and other reference kinds
        // do not make the accessor count as used.
        return ReferencesSearch.search(attribute).findAll().stream().anyMatch(this::isValidUsage);
    }

    private boolean isValidUsage(PsiReference psiReference) {
        return psiReference instanceof EntityPropertyPathReference || psiReference instanceof NestedDataObjectPropertyReference;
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
