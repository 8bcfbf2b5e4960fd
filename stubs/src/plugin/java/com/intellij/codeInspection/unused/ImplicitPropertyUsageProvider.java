// Stand-in for IntelliJ's com.intellij.codeInspection.unused.ImplicitPropertyUsageProvider (not in kotlin-compiler): marks a .properties entry as used when the code's isUsed says so.
package com.intellij.codeInspection.unused;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.lang.properties.psi.Property;
import com.intellij.psi.PsiElement;

public abstract class ImplicitPropertyUsageProvider implements ImplicitUsageProvider {
    @Override
    public boolean isImplicitUsage(PsiElement element) {
        return element instanceof Property && isUsed((Property) element);
    }

    @Override
    public boolean isImplicitRead(PsiElement element) {
        return false;
    }

    @Override
    public boolean isImplicitWrite(PsiElement element) {
        return false;
    }

    protected abstract boolean isUsed(Property property);
}
