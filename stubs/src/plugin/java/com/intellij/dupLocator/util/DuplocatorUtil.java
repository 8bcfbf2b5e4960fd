// Stand-in for IntelliJ's com.intellij.dupLocator.util.DuplocatorUtil (not in kotlin-compiler): whether a PSI node carries no code (white space, comments, empty leaves).
package com.intellij.dupLocator.util;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

public class DuplocatorUtil {
    public static boolean isIgnoredNode(PsiElement element) {
        return element instanceof PsiWhiteSpace || element instanceof PsiComment
                || (element.getFirstChild() == null && element.getTextLength() == 0);
    }
}
