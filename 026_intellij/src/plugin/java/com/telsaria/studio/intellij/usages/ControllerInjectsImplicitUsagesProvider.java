/*
 * Tells the IDE that certain fields of screen controller classes are assigned implicitly, so they
 * are not flagged as never written. Only isImplicitWrite can return true. A qualifying field is
 * annotated WindowParam, or has a component id and an injectable type that is a framework or bean
 * type, null, or a screen element type. A screen element type must also resolve to an element in
 * the controller's XML descriptor.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.xml.XmlFile;

public class ControllerInjectsImplicitUsagesProvider implements ImplicitUsageProvider {
    /**
     * Reused for every descriptor lookup made by this provider.
     */
    private WindowDescriptorElementSearch descriptorElementSearch = new WindowDescriptorElementSearch();

    @Override
    public boolean isImplicitUsage(PsiElement element) {
        return false;
    }

    @Override
    public boolean isImplicitRead(PsiElement element) {
        return false;
    }

    @Override
    public boolean isImplicitWrite(PsiElement element) {
        if (!(element instanceof PsiField)) {
            return false;
        }
        PsiField thisField = (PsiField) element;
        PsiClass controller = thisField.getContainingClass();
        if (controller == null) {
            return false;
        }
        if (!CubaWindows.isScreenController(controller)) {
            return false;
        }
        // WindowParam fields count as written before the component id is read, so they need no id.
        if (annotatedAsWindowParam(thisField)) {
            return true;
        }
        // Any other field needs a component id to count as written.
        String componentId = ControllerUtil.getComponentId(thisField);
        if (componentId == null) {
            return false;
        }
        InjectableObject.Type injectableType = ControllerUtil.getInjectableType(thisField);
        if (injectableType == InjectableObject.Type.INFRASTRUCTURE
                || injectableType == InjectableObject.Type.SERVICE
                || injectableType == InjectableObject.Type.CONFIG
                || injectableType == InjectableObject.Type.SCREEN_API
                || injectableType == InjectableObject.Type.PROJECT_BEANS) {
            return true;
        }
        // A field that has an id but no recognised injectable type is also treated as written.
        if (injectableType == null) {
            return true;
        }

        // These types must match an element declared in the screen XML. With no descriptor or no
        // matching element, the field is reported as not written.
        if (injectableType == InjectableObject.Type.ACTION
                || injectableType == InjectableObject.Type.DATASOURCE
                || injectableType == InjectableObject.Type.COMPONENT
                || injectableType == InjectableObject.Type.DATA_CONTAINER
                || injectableType == InjectableObject.Type.DATA_LOADER) {
            XmlFile screenDescriptor = WindowDescriptorService.getInstance(controller.getProject())
                    .findDescriptor(controller);
            if (screenDescriptor == null) {
                return false;
            }

            PsiElement descriptorElement =
                    descriptorElementSearch.findReferencedElement(componentId, injectableType, screenDescriptor);

            return descriptorElement != null;
        }

        // Any other injectable type is reported as not written.
        return false;
    }

    private boolean annotatedAsWindowParam(PsiField psiField) {
        PsiAnnotation annotation =
                AnnotationUtil.findAnnotation(psiField, "com.telsaria.cuba.gui.WindowParam");
        return annotation != null;
    }
}
