/*
 * Links attribute values in window descriptor XML to handler methods in the screen's controller.
 * doGetReferencesByElement takes the first controller the window descriptor service finds and uses
 * the whole attribute value as the method name. getReferenceImpl then picks the reference type
 * from the attribute and its tag. Each type brings its own rule for which methods match and its
 * own signature for the quick fix that creates a missing method.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;
import com.siyeh.ig.psiutils.TypeUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvokeReferenceProvider extends SPsiReferenceProvider {

    @NotNull
    @Override
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        PsiReference[] referencesDirect = PsiReference.EMPTY_ARRAY;

        if (element instanceof XmlAttributeValue && CubaWindows.isWindowDescriptor(element)) {
            XmlAttributeValue attributeValue = (XmlAttributeValue) element;
            String unquotedText = attributeValue.getValue();

            // Controllers are looked up from the attribute value itself; with none the result is
            // empty, otherwise only the first is used.
            List<PsiClass> controllers = WindowDescriptorService.getInstance(element.getProject()).getAllControllers(attributeValue);
            if (controllers.isEmpty()) {
                return referencesDirect;
            }

            PsiClass psiClass = controllers.get(0);

            DescriptorMethodReference reference = getReferenceImpl(attributeValue, psiClass, unquotedText);
            return new PsiReference[] { reference };
        }

        return referencesDirect;
    }

    @Nullable
    private DescriptorMethodReference getReferenceImpl(XmlAttributeValue attributeValue, PsiClass psiClass, String methodName){
        PsiElement parent = attributeValue.getParent();
        if (!(parent instanceof XmlAttribute)){
            return new InvokeMethodReference(attributeValue, psiClass, methodName);
        }

        XmlAttribute xmlAttribute = (XmlAttribute) parent;
        if (!"linkInvoke".equals(xmlAttribute.getLocalName())){
            return new InvokeMethodReference(attributeValue, psiClass, methodName);
        }
        // An attribute with no parent tag has nothing to inspect, so it falls back to the plain
        // reference.
        if (xmlAttribute.getParent() == null) {
            return new InvokeMethodReference(attributeValue, psiClass, methodName);
        }

        XmlTag xmlTag = xmlAttribute.getParent();
        if ("column".equals(xmlTag.getLocalName())){
            return new ColumnInvokeMethodReference(attributeValue, psiClass, methodName);
        } else if ("field".equals(xmlTag.getLocalName())){
            return new FieldInvokeMethodReference(attributeValue, psiClass, methodName);
        } else {
            return new InvokeMethodReference(attributeValue, psiClass, methodName);
        }
    }

    /**
     * Reference for linkInvoke on a column; method matching is delegated to
     * CubaWindows.isCompliantAsColumnLinkInvokeHandler.
     */
    static class ColumnInvokeMethodReference extends DescriptorMethodReference {

        ColumnInvokeMethodReference(@NotNull XmlAttributeValue element, PsiClass controller, String methodName) {
            super(element, controller, methodName);
        }

        @Override
        protected boolean isCompliantMethod(PsiMethod method) {
            return CubaWindows.isCompliantAsColumnLinkInvokeHandler(method);
        }

        @NotNull
        @Override
        protected LocalQuickFix createQuickFix(AddMethodFixFactory addMethodFixFactory) {
            // The entity type is built from its fully qualified name in the controller's context.
            // The generated method is void and takes an Entity named item and a String named
            // columnId.
            PsiType entityType = JavaPsiFacade.getElementFactory(controller.getProject())
                    .createTypeFromText("com.telsaria.cuba.core.entity.Entity", controller);
            return addMethodFixFactory
                    .createFix(controller, methodName, PsiTypes.voidType(),
                            new AddMethodFixFactory.Parameter("item", entityType),
                            new AddMethodFixFactory.Parameter("columnId", TypeUtils.getStringType(controller)));
        }
    }

    /**
     * Reference for linkInvoke on a field, checked with
     * CubaWindows.isCompliantAsFieldLinkInvokeHandler.
     */
    static class FieldInvokeMethodReference extends DescriptorMethodReference {

        FieldInvokeMethodReference(@NotNull XmlAttributeValue element, PsiClass controller, String methodName) {
            super(element, controller, methodName);
        }

        @Override
        protected boolean isCompliantMethod(PsiMethod method) {
            return CubaWindows.isCompliantAsFieldLinkInvokeHandler(method);
        }

        @NotNull
        @Override
        protected LocalQuickFix createQuickFix(AddMethodFixFactory addMethodFixFactory) {
            // The quick fix method is void and takes a single EntityLinkField parameter named
            // linkField, with its type resolved from text in the controller's context.
            PsiType entityLinkType = JavaPsiFacade.getElementFactory(controller.getProject())
                    .createTypeFromText("com.telsaria.cuba.gui.components.EntityLinkField", controller);
            return addMethodFixFactory
                    .createFix(controller, methodName, PsiTypes.voidType(),
                            new AddMethodFixFactory.Parameter("linkField", entityLinkType));
        }
    }
}
