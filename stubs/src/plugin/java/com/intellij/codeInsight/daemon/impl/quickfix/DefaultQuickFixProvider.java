// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.quickfix.DefaultQuickFixProvider (Java plug-in, not in kotlin-compiler): offers fixes for an unresolved Java reference.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInsight.daemon.QuickFixActionRegistrar;
import com.intellij.psi.PsiJavaCodeReferenceElement;

import org.jetbrains.annotations.NotNull;

public class DefaultQuickFixProvider {
    public void registerFixes(@NotNull PsiJavaCodeReferenceElement ref, @NotNull QuickFixActionRegistrar registrar) {
    }
}
