/*
 * Deletes the getters or setters that PropertyUtil finds for a property name in a PSI class,
 * skipping any method that is not writable.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PropertyUtil;

import java.util.List;

public class CubaPropertyUtil {

    public static void removeGetterMethods(PsiClass psiClass, String propertyName) {
        List<PsiMethod> getters = PropertyUtil.getGetters(psiClass, propertyName);

        for (PsiMethod getter : getters) {
            // Read-only methods stay silently, so some accessors may remain.
            if (getter.isWritable())
                getter.delete();
        }
    }

    public static void removeSetterMethods(PsiClass psiClass, String propertyName) {
        List<PsiMethod> getters = PropertyUtil.getSetters(psiClass, propertyName);

        for (PsiMethod getter : getters) {
            if (getter.isWritable())
                getter.delete();
        }
    }
}
