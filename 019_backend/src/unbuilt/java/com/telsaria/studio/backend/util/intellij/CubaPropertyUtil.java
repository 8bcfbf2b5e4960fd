/*
 * Finds and deletes the getter and setter methods of a named property in a PSI class. Lookup first
 * uses the platform's JavaBean rules. When those find nothing, it searches by the names is/get/set
 * plus the capitalized property name and keeps simple public instance accessors. Either way,
 * results are narrowed to methods declared in the given class itself, and the remove methods
 * delete only the writable ones among them.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.lang.java.beans.PropertyKind;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.CommonClassNames;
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
        PsiManager psiManager = PsiManager.getInstance(psiClass.getProject());
        List<PsiMethod> getters = PropertyUtil.getGetters(psiClass, propertyName);
        if (getters.isEmpty()) {
            getters = getNonJavaBeanGetters(psiClass, propertyName);
        }
        // Drops methods inherited from supertypes: only methods whose containing class is
        // equivalent to psiClass are returned, so an empty list means the class itself declares no
        // matching getter.
        return StreamEx.of(getters)
                .filter(method -> psiManager.areElementsEquivalent(psiClass, method.getContainingClass()))
                .collect(Collectors.toList());
    }

    public static List<PsiMethod> getSetters(@NotNull PsiClass psiClass, String propertyName) {
        PsiManager psiManager = PsiManager.getInstance(psiClass.getProject());
        List<PsiMethod> setters = PropertyUtil.getSetters(psiClass, propertyName);
        if (setters.isEmpty()) {
            setters = getNonJavaBeanSetters(psiClass, propertyName);
        }
        return StreamEx.of(setters)
                .filter(method -> psiManager.areElementsEquivalent(psiClass, method.getContainingClass()))
                .collect(Collectors.toList());
    }

    public static void removeGetterMethods(PsiClass psiClass, String propertyName) {
        for (PsiMethod methodToRemove : getGetters(psiClass, propertyName)) {
            // Methods that are not writable are skipped silently, so matching getters can remain
            // after this call.
            if (methodToRemove.isWritable()) {
                methodToRemove.delete();
            }
        }
    }

    public static void removeSetterMethods(PsiClass psiClass, String propertyName) {
        for (PsiMethod methodToRemove : getSetters(psiClass, propertyName)) {
            if (methodToRemove.isWritable()) {
                methodToRemove.delete();
            }
        }
    }

    public static @NotNull List<PsiMethod> getNonJavaBeanGetters(@NotNull PsiClass psiClass, String propertyName) {
        @NonNls String[] getterNames = suggestNonJavaBeanGetterNames(propertyName);

        List<PsiMethod> result = new ArrayList<>();
        for (@NonNls String getterName : getterNames) {
            // Passing true also searches superclasses; getGetters later removes those inherited
            // matches.
            for (PsiMethod psiMethod : psiClass.findMethodsByName(getterName, true)) {
                // filterMethods returning true means reject, so only public instance methods not
                // declared by java.lang.Object and shaped as simple getters are kept.
                if (!filterMethods(psiMethod) && PropertyUtil.isSimplePropertyGetter(psiMethod)) {
                    result.add(psiMethod);
                }
            }
        }
        return result;
    }

    public static @NotNull List<PsiMethod> getNonJavaBeanSetters(@NotNull PsiClass psiClass, String propertyName) {
        PsiMethod[] psiMethods = psiClass.findMethodsByName(
                suggestNonJavaBeanSetterName(propertyName, PropertyKind.SETTER.prefix), true);

        List<PsiMethod> result = new ArrayList<>(psiMethods.length);
        for (PsiMethod psiMethod : psiMethods) {
            if (!filterMethods(psiMethod) && PropertyUtil.isSimplePropertySetter(psiMethod)) {
                result.add(psiMethod);
            }
        }
        return result;
    }

    /**
     * Returns two candidates, the is form first and then the get form; for property "active" these
     * are isActive and getActive.
     */
    private static @NonNls String[] suggestNonJavaBeanGetterNames(@NotNull String propertyName) {
        String nameWithoutPrefix = StringUtil.capitalize(StringUtil.sanitizeJavaIdentifier(propertyName));
        final String isPrefix = PropertyKind.BOOLEAN_GETTER.prefix;
        @NonNls final String getPrefix = PropertyKind.GETTER.prefix;
        return new String[]{isPrefix + nameWithoutPrefix, getPrefix + nameWithoutPrefix};
    }

    /**
     * With an empty prefix the sanitized name is returned uncapitalized. Otherwise the prefix goes
     * before the capitalized name, so ("name", "set") gives setName.
     */
    public static String suggestNonJavaBeanSetterName(@NonNls @NotNull String propertyName, String prefix) {
        String nameWithoutPrefix = StringUtil.sanitizeJavaIdentifier(propertyName);
        if (StringUtil.isEmpty(prefix)) {
            return nameWithoutPrefix;
        }
        @NonNls StringBuilder resultName = new StringBuilder(StringUtil.capitalize(nameWithoutPrefix));
        resultName.insert(0, prefix);
        return resultName.toString();
    }

    /**
     * Returns true for methods to exclude: any static or non-public method, and public instance
     * methods declared in java.lang.Object. A public instance method with no containing class is
     * kept.
     */
    private static boolean filterMethods(PsiMethod psiMethod) {
        if (!psiMethod.hasModifierProperty(PsiModifier.STATIC) && psiMethod.hasModifierProperty(PsiModifier.PUBLIC)) {
            PsiClass aClass = psiMethod.getContainingClass();
            if (aClass == null) return false;
            return CommonClassNames.JAVA_LANG_OBJECT.equals(aClass.getQualifiedName());
        }
        return true;
    }
}
