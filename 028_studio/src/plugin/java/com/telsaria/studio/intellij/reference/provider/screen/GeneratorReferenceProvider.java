/*
 * Gives the attribute values of column and field tags in window descriptor XML a reference to a
 * generator method in the screen's controller class. The provider picks the first controller that
 * the descriptor service reports and wraps the attribute in a column or field variant of
 * InvokeMethodReference. Each variant narrows which controller methods count as a match. Each also
 * builds the signature of the method that the quick fix adds when the named method is missing.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.impl.quickfix.CreateFromUsageUtils;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;
import com.siyeh.ig.psiutils.TypeUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GeneratorReferenceProvider extends PsiReferenceProvider {
    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Values outside window descriptor files, or values that are not XML attribute values,
        // never get references here.
        if (element instanceof XmlAttributeValue && CubaWindows.isWindowDescriptor(element)) {
            XmlAttributeValue attributeValue = (XmlAttributeValue) element;

            XmlTag xmlTag = XmlHelper.getContainingTag(attributeValue);

            if (xmlTag != null && ("column".equals(xmlTag.getName()) || "field".equals(xmlTag.getName()))) {
                // A descriptor can map to several controllers, and with none there is no class to
                // resolve against or to add a method to.
                List<PsiClass> controllers = WindowDescriptorService.getInstance(xmlTag.getProject()).getAllControllers(xmlTag);
                if (controllers.isEmpty()) {
                    return PsiReference.EMPTY_ARRAY;
                }
                // Only the first controller is searched and offered for the quick fix, so a method
                // declared only in a later controller does not resolve.
                PsiClass controller = controllers.get(0);
                // The tag kind picks the method check and the prototype signature: column tags get
                // one entity parameter, while field tags get a datasource and a field id.
                return "column".equals(xmlTag.getLocalName()) ?
                        new PsiReference[]{new ColumnGeneratorReference(attributeValue, controller)} :
                        new PsiReference[]{new FieldGeneratorReference(attributeValue, controller)};
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }

    /**
     * Matches controller methods that pass the column generator check, with the attribute's text
     * as the method name.
     */
    class ColumnGeneratorReference extends InvokeMethodReference {
        public ColumnGeneratorReference(@NotNull XmlAttributeValue attributeValue, PsiClass controller) {
            super(attributeValue, controller, attributeValue.getValue());
        }

        @Override
        protected boolean isCompliantAsInvokeHandler(PsiMethod psiMethod) {
            return CubaWindows.isCompliantAsColumnGeneratorHandler(psiMethod);
        }

        @Override
        protected PsiMethod createMethodPrototype(PsiElementFactory psiElementFactory) {
            // The type text is resolved in the controller's context, so the classes it names are
            // looked up from the controller's project scope.
            final PsiType returnType = psiElementFactory.createTypeFromText("com.telsaria.cuba.gui.components.Component", controller);

            PsiMethod prototype = psiElementFactory.createMethod(methodName, returnType);

            PsiParameter parameter;

            parameter = psiElementFactory.createParameter("entity",
                    psiElementFactory.createTypeFromText("com.telsaria.cuba.core.entity.Entity", controller));
            prototype.getParameterList().add(parameter);

            // Fills the new method with the default body of the IDE's create-from-usage templates,
            // so the added method compiles before the user edits it.
            CreateFromUsageUtils.setupMethodBody(prototype);

            return prototype;
        }
    }

    /**
     * Matches controller methods that pass the field generator check. Its prototype takes a
     * datasource and a field id, in that order.
     */
    class FieldGeneratorReference extends InvokeMethodReference {
        public FieldGeneratorReference(@NotNull XmlAttributeValue attributeValue, PsiClass controller) {
            super(attributeValue, controller, attributeValue.getValue());
        }

        @Override
        protected boolean isCompliantAsInvokeHandler(PsiMethod psiMethod) {
            return CubaWindows.isCompliantAsFieldGeneratorHandler(psiMethod);
        }

        @Override
        protected PsiMethod createMethodPrototype(PsiElementFactory psiElementFactory) {
            final PsiType returnType = psiElementFactory.createTypeFromText("com.telsaria.cuba.gui.components.Component", controller);

            PsiMethod prototype = psiElementFactory.createMethod(methodName, returnType);

            PsiParameter parameter;

            parameter = psiElementFactory.createParameter("datasource",
                    psiElementFactory.createTypeFromText("com.telsaria.cuba.gui.data.Datasource", controller));
            prototype.getParameterList().add(parameter);

            parameter = psiElementFactory.createParameter("fieldId",
                    TypeUtils.getStringType(controller));
            prototype.getParameterList().add(parameter);

            CreateFromUsageUtils.setupMethodBody(prototype);

            return prototype;
        }
    }
}
