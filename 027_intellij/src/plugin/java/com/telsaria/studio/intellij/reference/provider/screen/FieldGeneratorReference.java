/*
 * Links a screen XML attribute value that names a field generator to a method in the screen's
 * controller. It mirrors the column generator reference but with a different compliance check and
 * signature. The quick fix asks for a method that returns a Component and takes a Datasource
 * followed by a String field id.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlAttributeValue;
import com.siyeh.ig.psiutils.TypeUtils;

import org.jetbrains.annotations.NotNull;

class FieldGeneratorReference extends DescriptorMethodReference {

    FieldGeneratorReference(@NotNull XmlAttributeValue attributeValue, PsiClass controller) {
        // As with column generators, the method name is the attribute's current text.
        super(attributeValue, controller, attributeValue.getValue());
    }

    @Override
    protected boolean isCompliantMethod(PsiMethod method) {
        return CubaWindows.isCompliantAsFieldGeneratorHandler(method);
    }

    @NotNull
    @Override
    protected LocalQuickFix createQuickFix(AddMethodFixFactory factory) {
        // The element factory comes from JavaPsiFacade for the controller's project and is used
        // only to build the two framework types below.
        PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(controller.getProject());
        PsiType returnType = elementFactory.createTypeFromText("com.telsaria.cuba.gui.components.Component", controller);
        PsiType datasourceType = elementFactory.createTypeFromText("com.telsaria.cuba.gui.data.Datasource", controller);

        AddMethodFixFactory.Parameter dsParameter = new AddMethodFixFactory.Parameter("datasource", datasourceType);
        // The field id parameter uses the String type resolved against the controller rather than
        // a framework type.
        AddMethodFixFactory.Parameter fieldParameter = new AddMethodFixFactory.Parameter("fieldId", TypeUtils.getStringType(controller));

        // Parameters are passed datasource first and fieldId second, and the generated method
        // keeps that order.
        return factory.createFix(controller, methodName, returnType, dsParameter, fieldParameter);
    }

}
