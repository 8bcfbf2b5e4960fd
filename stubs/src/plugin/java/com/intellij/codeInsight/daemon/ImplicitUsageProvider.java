// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.ImplicitUsageProvider (not in kotlin-compiler): tells the host which elements are used by the framework, not by code.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

public interface ImplicitUsageProvider {
    boolean isImplicitUsage(PsiElement element);

    boolean isImplicitRead(PsiElement element);

    boolean isImplicitWrite(PsiElement element);
}
