/*
 * Method reference from a descriptor attribute to a timer handler in the controller class. It
 * specializes DescriptorMethodReference with the timer compliance test, its own error text and a
 * quick fix that adds the missing handler.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.xml.XmlAttributeValue;

import org.jetbrains.annotations.NotNull;

public class OnTimerMethodReference extends DescriptorMethodReference {

    OnTimerMethodReference(XmlAttributeValue val, PsiClass controller, String methodName, TextRange range) {
        super(val, controller, methodName, range);
    }

    @Override
    @NotNull
    public String getUnresolvedMessagePattern() {
        // controller and methodName come from the superclass, and the message spells out the
        // signature the handler is expected to have.
        return String.format("Class \"%s\" doesn't declare method \"%s(Timer source)\"",
                    controller.getName(), methodName);
    }

    @Override
    protected boolean isCompliantMethod(PsiMethod method) {
        return CubaWindows.isCompliantAsOnTimerHandler(method);
    }

    @Override
    @NotNull
    protected LocalQuickFix createQuickFix(AddMethodFixFactory factory) {
        // The Timer type is built from its fully qualified name in the controller's context. The
        // fix then adds a void method that takes it as a parameter named source.
        PsiType timerClass = JavaPsiFacade.getElementFactory(controller.getProject()).createTypeFromText("com.telsaria.cuba.gui.components.Timer", controller);

        return factory.createFix(controller,
                methodName,
                PsiTypes.voidType(),
                new AddMethodFixFactory.Parameter("source", timerClass));
    }
}
