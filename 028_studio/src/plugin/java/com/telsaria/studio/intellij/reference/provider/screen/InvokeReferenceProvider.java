/*
 * Provides a reference from an XML attribute value in a window descriptor to a handler method on
 * the screen's controller class. getReferencesByElement looks up the controllers for the value
 * through WindowDescriptorService and builds one reference against the first of them.
 * getReferenceImpl then picks the reference type from the attribute and tag names. The column and
 * field variants change which methods count as valid handlers and what method prototype is
 * generated for the name.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;
import com.siyeh.ig.psiutils.TypeUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless provider: every call works only from the element it is given and the project services
 * it looks up.
 */
public class InvokeReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Stays empty for any element that is not an attribute value inside a window descriptor.
        PsiReference[] result = PsiReference.EMPTY_ARRAY;
        if (element instanceof XmlAttributeValue && CubaWindows.isWindowDescriptor(element)) {
            XmlAttributeValue attributeValue = (XmlAttributeValue) element;
            String value = attributeValue.getValue();
            WindowDescriptorService service = WindowDescriptorService.getInstance(element.getProject());
            List<PsiClass> controllers = service.getAllControllers(attributeValue);
            // With no controller there is no class to resolve the method name against, so no
            // reference is offered at all.
            if (controllers.isEmpty())
                return result;
            // Only the first controller is used, even when the service returns several.
            result = new PsiReference[] {getReferenceImpl(attributeValue, controllers.get(0), value)};
        }
        return result;
    }

    @Nullable
    private InvokeMethodReference  getReferenceImpl(XmlAttributeValue element, PsiClass controller, String methodName) {
        PsiElement parent = element.getParent();
        if ((parent != null) && (parent instanceof XmlAttribute)) {

            XmlAttribute xmlAttribute = (XmlAttribute) parent;
            // Only linkInvoke attributes need the special handler signatures; every other
            // attribute keeps the default rules.
            if ("linkInvoke".equals(xmlAttribute.getLocalName())) {

                if (xmlAttribute.getParent() != null) {
                    XmlTag xmlTag = xmlAttribute.getParent();
                    // Local names are compared, so a namespace prefix on the tag does not stop the
                    // match.
                    if ("column".equals(xmlTag.getLocalName())) {
                        return new ColumnLinkInvokeMethodReference(element, controller, methodName);
                    } else if ("field".equals(xmlTag.getLocalName())) {
                        return new FieldLinkInvokeMethodReference(element, controller, methodName);
                    } else {
                        return new InvokeMethodReference(element, controller, methodName);
                    }
                } else {
                    return new InvokeMethodReference(element, controller, methodName);
                }
            } else {
                return new InvokeMethodReference(element, controller, methodName);
            }
        } else {
            return new InvokeMethodReference(element, controller, methodName);
        }
    }

    /**
     * Reference for linkInvoke on a column tag: handler validity is delegated to CubaWindows'
     * column-link check.
     */
    class ColumnLinkInvokeMethodReference extends InvokeMethodReference {

        public ColumnLinkInvokeMethodReference(
                @NotNull XmlAttributeValue element,
                PsiClass controller,
                String methodName) {
            super(element, controller, methodName);
        }

        @Override
        protected boolean isCompliantAsInvokeHandler(PsiMethod item) {
            return CubaWindows.isCompliantAsColumnLinkInvokeHandler(item);
        }

        @Override
        protected PsiMethod createMethodPrototype(PsiElementFactory elementFactory) {
            // Builds a void method named after the attribute value, for example openItem(Entity
            // item, String columnId).
            PsiMethod result = elementFactory.createMethod(
                    methodName,
                    PsiType.VOID
            );
            PsiParameter entityParam = elementFactory.createParameter(
                    "item",
                    elementFactory.createTypeFromText("com.telsaria.cuba.core.entity.Entity", controller));
            result.getParameterList().add(entityParam);

            PsiParameter stringParameter = elementFactory.createParameter(
                    "columnId",
                    TypeUtils.getStringType(controller));
            result.getParameterList().add(stringParameter);
            return result;
        }
    }

    /**
     * Reference for linkInvoke on a field tag: handler validity is delegated to CubaWindows'
     * field-link check.
     */
    class FieldLinkInvokeMethodReference extends InvokeMethodReference {

        public FieldLinkInvokeMethodReference(
                @NotNull XmlAttributeValue element,
                PsiClass controller,
                String methodName) {
            super(element, controller, methodName);
        }

        @Override
        protected boolean isCompliantAsInvokeHandler(PsiMethod item) {
            return CubaWindows.isCompliantAsFieldLinkInvokeHandler(item);
        }

        @Override
        protected PsiMethod createMethodPrototype(PsiElementFactory elementFactory) {
            // Produces a void method with a single EntityLinkField parameter named linkField, for
            // example openItem(EntityLinkField linkField).
            PsiMethod result = elementFactory.createMethod(
                    methodName,
                    PsiType.VOID
            );
            PsiParameter linkFieldParam = elementFactory.createParameter(
                    "linkField",
                    elementFactory.createTypeFromText("com.telsaria.cuba.gui.components.EntityLinkField", controller));
            result.getParameterList().add(linkFieldParam);
            return result;
        }
    }
}
