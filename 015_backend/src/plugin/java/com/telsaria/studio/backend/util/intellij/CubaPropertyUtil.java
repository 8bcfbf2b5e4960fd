/*
 * Finds and removes property accessor methods declared in a given PSI class. getGetters and
 * getSetters first ask IntelliJ's PropertyUtil for JavaBean accessors and, only when that returns
 * none, fall back to a lookup by name built from PropertyKind prefixes. That fallback accepts only
 * public, non-static methods not declared in java.lang.Object that PropertyUtil sees as simple
 * getters or setters. Either way, results are narrowed to methods whose containing class is
 * equivalent to the given class. The remove methods delete the writable ones from those lists.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.lang.java.beans.PropertyKind;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CubaPropertyUtil {
    public static List<PsiMethod> getGetters(@NotNull PsiClass psiClass, String propertyName) {
        PsiManager manager = PsiManager.getInstance(psiClass.getProject());

        List<PsiMethod> getters = PropertyUtil.getGetters(psiClass, propertyName);
        // The name-based fallback runs only when PropertyUtil finds no JavaBean accessors at all.
        if (getters.isEmpty()) {
            getters = getNonJavaBeanGetters(psiClass, propertyName);
        }
        // Lookups may return inherited methods, so only those whose containing class is equivalent
        // to psiClass are kept.
        return StreamEx.of(getters).filter(m -> manager.areElementsEquivalent(psiClass, m.getContainingClass()))
                .collect(Collectors.toList());
    }

    public static List<PsiMethod> getSetters(@NotNull PsiClass psiClass, String propertyName) {
        PsiManager manager = PsiManager.getInstance(psiClass.getProject());

        List<PsiMethod> setters = PropertyUtil.getSetters(psiClass, propertyName);
        if (setters.isEmpty()) {
            setters = getNonJavaBeanSetters(psiClass, propertyName);
        }
        return StreamEx.of(setters).filter(m -> manager.areElementsEquivalent(psiClass, m.getContainingClass()))
                .collect(Collectors.toList());
    }

    /**
     * PSI deletion requires a write action, so callers must hold one.
     */
    public static void removeGetterMethods(PsiClass psiClass, String propertyName) {
        for (PsiMethod getter : CubaPropertyUtil.getGetters(psiClass, propertyName)) {
            // Read-only methods are skipped silently instead of failing the whole removal.
            if (getter.isWritable()) {
                getter.delete();
            }
        }
    }

    public static void removeSetterMethods(PsiClass psiClass, String propertyName) {
        for (PsiMethod setter : CubaPropertyUtil.getSetters(psiClass, propertyName)) {
            if (setter.isWritable()) {
                setter.delete();
            }
        }
    }

    @NotNull
    public static List<PsiMethod> getNonJavaBeanGetters(@NotNull PsiClass psiClass, String propertyName) {
        // Yields two candidate names, the boolean-getter prefix form first, so results keep that
        // order.
        String[] getterNames = suggestNonJavaBeanGetterNames(propertyName);
        List<PsiMethod> results = new ArrayList<>();
        for (String getterName : getterNames) {
            // Passing true also searches base classes; inherited matches are filtered out later by
            // getGetters.
            PsiMethod[] methods = psiClass.findMethodsByName(getterName, true);
            for (PsiMethod method : methods) {
                // filterMethods returns true for methods to reject, hence the negation.
                if (!filterMethods(method) && PropertyUtil.isSimplePropertyGetter(method)) {
                    results.add(method);
                }
            }
        }
        return results;
    }

    @NotNull
    public static List<PsiMethod> getNonJavaBeanSetters(@NotNull PsiClass psiClass, String propertyName) {
        // Only one candidate name is tried, built with the setter prefix.
        String name = suggestNonJavaBeanSetterName(propertyName, PropertyKind.SETTER.prefix);
        PsiMethod[] methods = psiClass.findMethodsByName(name, true);
        List<PsiMethod> results = new ArrayList<>(methods.length);
        for (PsiMethod method : methods) {
            if (!filterMethods(method) && PropertyUtil.isSimplePropertySetter(method)) {
                results.add(method);
            }
        }
        return results;
    }

    @NonNls
    private static String[] suggestNonJavaBeanGetterNames(@NotNull String propertyName) {
        // The name is sanitized into a Java identifier and then capitalized, e.g. "name" becomes
        // "Name" before the prefixes are prepended.
        propertyName = StringUtil.capitalize(StringUtil.sanitizeJavaIdentifier(propertyName));
        return new String[]{PropertyKind.BOOLEAN_GETTER.prefix + propertyName, PropertyKind.GETTER.prefix + propertyName};
    }

    public static String suggestNonJavaBeanSetterName(@NonNls @NotNull String propertyName, String getterPrefix) {
        propertyName = StringUtil.sanitizeJavaIdentifier(propertyName);
        // An empty or null prefix returns the sanitized name uncapitalized. Otherwise ("name",
        // "set") gives "setName".
        if (StringUtil.isEmpty(getterPrefix)) {
            return propertyName;
        }
        StringBuilder name = new StringBuilder(StringUtil.capitalize(propertyName));
        name.insert(0, getterPrefix);
        return name.toString();
    }

    private static boolean filterMethods(PsiMethod m) {
        // Returns true to reject a method: static, non-public, or declared in java.lang.Object. A
        // public, non-static method with no containing class is kept.
        if (m.hasModifierProperty(PsiModifier.STATIC)) return true;
        if (!m.hasModifierProperty(PsiModifier.PUBLIC)) return true;
        PsiClass aClass = m.getContainingClass();
        if (aClass == null) {
            return false;
        }
        return "java.lang.Object".equals(aClass.getQualifiedName());
    }
}
