/*
 * Links a screen XML attribute value that names a column generator to a method in the screen's
 * controller class. CubaWindows decides whether a candidate method fits. The quick fix asks the
 * factory for a method that returns a Component and takes a single Entity parameter named entity.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlAttributeValue;

import org.jetbrains.annotations.NotNull;

class ColumnGeneratorReference extends DescriptorMethodReference {

    ColumnGeneratorReference(@NotNull XmlAttributeValue attributeValue, PsiClass controller) {
        // The attribute's own text is passed as the method name, so the reference looks up
        // whatever name the attribute currently holds.
        super(attributeValue, controller, attributeValue.getValue());
    }

    @Override
    protected boolean isCompliantMethod(PsiMethod method) {
        return CubaWindows.isCompliantAsColumnGeneratorHandler(method);
    }

    @NotNull
    @Override
    protected LocalQuickFix createQuickFix(AddMethodFixFactory factory) {
        PsiElementFactory elementFactory = PsiElementFactory.SERVICE.getInstance(controller.getProject());
        // Both types are built from fully qualified names in the controller's context, so the
        // generated signature uses the framework's Component and Entity types.
        PsiType returnType = elementFactory.createTypeFromText("com.telsaria.cuba.gui.components.Component", controller);
        PsiType parameterType = elementFactory.createTypeFromText("com.telsaria.cuba.core.entity.Entity", controller);
        AddMethodFixFactory.Parameter parameter = new AddMethodFixFactory.Parameter("entity", parameterType);

        return factory.createFix(controller, methodName, returnType, parameter);
    }

}
