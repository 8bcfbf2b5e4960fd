// Stand-in for IntelliJ's com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo (not in kotlin-compiler): a usage of a deleted element that is deleted with it.
package com.intellij.refactoring.safeDelete.usageInfo;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;


/**
 * This stub extends UsageInfo directly, unlike IntelliJ, where this class sits under
 * SafeDeleteReferenceUsageInfo and SafeDeleteUsageInfo.
 */
public class SafeDeleteReferenceSimpleDeleteUsageInfo extends UsageInfo {
    private final PsiElement myReferencedElement;
    private final boolean mySafeDelete;

    public SafeDeleteReferenceSimpleDeleteUsageInfo(PsiElement element, PsiElement referencedElement,
                                                    boolean isSafeDelete) {
        super(element);
        myReferencedElement = referencedElement;
        mySafeDelete = isSafeDelete;
    }

    public PsiElement getReferencedElement() {
        return myReferencedElement;
    }

    public boolean isSafeDelete() {
        return mySafeDelete;
    }

    public void deleteElement() throws IncorrectOperationException {
        if (mySafeDelete) {
            PsiElement element = getElement();
            if (element != null && element.isValid()) {
                element.delete();
            }
        }
    }
}
