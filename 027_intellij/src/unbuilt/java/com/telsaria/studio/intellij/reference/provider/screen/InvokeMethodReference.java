/*
 * Links an attribute value to a controller method whose name is supplied by the caller, using
 * CubaWindows' invoke-handler check. Its quick fix asks the factory for a void method with no
 * parameters.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlAttributeValue;

import org.jetbrains.annotations.NotNull;

public class InvokeMethodReference extends DescriptorMethodReference {

    public InvokeMethodReference(@NotNull XmlAttributeValue element, PsiClass controller, String handlerId) {
        // Unlike the generator references, the method name comes from handlerId rather than from
        // the attribute's text.
        super(element, controller, handlerId);
    }

    @Override
    protected boolean isCompliantMethod(PsiMethod method) {
        return CubaWindows.isCompliantAsInvokeHandler(method);
    }

    @NotNull
    @Override
    protected LocalQuickFix createQuickFix(AddMethodFixFactory factory) {
        return factory.createFix(controller, methodName, PsiType.VOID);
    }
}
