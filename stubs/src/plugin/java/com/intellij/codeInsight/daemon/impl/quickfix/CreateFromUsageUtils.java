// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.quickfix.CreateFromUsageUtils (Java plug-in, not in kotlin-compiler): gives a generated method a body that returns its type's default value.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.util.IncorrectOperationException;

public class CreateFromUsageUtils {
    /**
     * This stub writes a plain return of the type's default value (false, 0 or null), unlike
     * IntelliJ, which fills the body from its method-body file template.
     */
    public static void setupMethodBody(PsiMethod method) throws IncorrectOperationException {
        PsiClass aClass = method.getContainingClass();
        if (aClass != null && aClass.isInterface()) {
            return;
        }
        PsiElementFactory factory = JavaPsiFacade.getElementFactory(method.getProject());
        PsiCodeBlock body = method.getBody();
        if (body == null) {
            body = (PsiCodeBlock) method.add(factory.createCodeBlock());
        }
        PsiType returnType = method.getReturnType();
        if (returnType == null || PsiType.VOID.equals(returnType)) {
            return;
        }
        String value;
        if (PsiType.BOOLEAN.equals(returnType)) {
            value = "false";
        } else if (returnType instanceof PsiPrimitiveType) {
            value = "0";
        } else {
            value = "null";
        }
        body.add(factory.createStatementFromText("return " + value + ";", method));
    }
}
