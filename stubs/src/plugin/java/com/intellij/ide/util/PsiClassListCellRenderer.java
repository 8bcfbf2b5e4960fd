// Stand-in for IntelliJ's com.intellij.ide.util.PsiClassListCellRenderer (not in kotlin-compiler): a list cell of a class: its name and, as container, its package.
package com.intellij.ide.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.util.PsiUtil;

public class PsiClassListCellRenderer extends PsiElementListCellRenderer<PsiClass> {
    @Override
    public String getElementText(PsiClass element) {
        return element.getName();
    }

    @Override
    protected String getContainerText(PsiClass element, String name) {
        String packageName = PsiUtil.getPackageName(element);
        return packageName == null || packageName.isEmpty() ? null : "(" + packageName + ")";
    }
}
