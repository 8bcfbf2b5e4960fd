/*
 * A descriptor method reference for invoke handlers: a controller method matches when
 * CubaWindows.isCompliantAsInvokeHandler accepts it. Its quick fix adds a void method with the
 * referenced name and no parameters to the controller.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.xml.XmlAttributeValue;

import org.jetbrains.annotations.NotNull;

public class InvokeMethodReference extends DescriptorMethodReference {

    public InvokeMethodReference(@NotNull XmlAttributeValue element, PsiClass controller, String methodName) {
        super(element, controller, methodName);
    }

    @Override
    protected boolean isCompliantMethod(PsiMethod method) {
        return CubaWindows.isCompliantAsInvokeHandler(method);
    }

    @NotNull
    @Override
    protected LocalQuickFix createQuickFix(AddMethodFixFactory addMethodFixFactory) {
        return addMethodFixFactory.createFix(controller, methodName, PsiTypes.voidType());
    }
}
