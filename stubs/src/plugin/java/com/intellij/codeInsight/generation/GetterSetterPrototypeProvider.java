// Stand-in for IntelliJ's com.intellij.codeInsight.generation.GetterSetterPrototypeProvider (not in kotlin-compiler): finds a property's getters in a class through the core's PropertyUtilBase.
package com.intellij.codeInsight.generation;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PropertyUtilBase;

import org.jetbrains.annotations.NotNull;

public abstract class GetterSetterPrototypeProvider {
    public static PsiMethod[] findGetters(@NotNull PsiClass aClass, @NotNull String propertyName, boolean isStatic) {
        PsiMethod getter = PropertyUtilBase.findPropertyGetter(aClass, propertyName, isStatic, false);
        return getter == null ? null : new PsiMethod[]{getter};
    }
}
