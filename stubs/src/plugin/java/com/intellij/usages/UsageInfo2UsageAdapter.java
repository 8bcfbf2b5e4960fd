// Stand-in for IntelliJ's com.intellij.usages.UsageInfo2UsageAdapter (not in kotlin-compiler): a usage of the usages view made from a UsageInfo.
package com.intellij.usages;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageInfo2UsageAdapter implements Usage {
    private final UsageInfo myUsageInfo;

    public UsageInfo2UsageAdapter(@NotNull UsageInfo usageInfo) {
        myUsageInfo = usageInfo;
    }

    @Nullable
    public PsiElement getElement() {
        return myUsageInfo.getElement();
    }

    @Override
    public boolean isValid() {
        return myUsageInfo.isValid();
    }
}
