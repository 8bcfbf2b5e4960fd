/*
 * Reports fields of screen controllers as implicitly written, as framework-injected fields. Window
 * parameter fields always count. Any other field needs a component id, and then its injectable
 * type decides. Infrastructure-like and unresolved types count. Action, datasource, component,
 * data container and data loader types count only when the screen's XML descriptor has a matching
 * element. Implicit usage and reads are never reported.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.generator.ui.InjectableObject.Type;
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
     * One searcher per provider instance, reused on every call to find the descriptor element for
     * an id and type.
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
    public boolean isImplicitWrite(PsiElement psiElement) {
        if (!(psiElement instanceof PsiField)) {
            return false;
        }

        PsiField field = (PsiField) psiElement;

        PsiClass clazz = field.getContainingClass();
        if (clazz == null || !CubaWindows.isScreenController(clazz)) {
            return false;
        }

        // WindowParam fields count before any component id or type check.
        if (annotatedAsWindowParam(field)) {
            return true;
        }

        String componentId = ControllerUtil.getComponentId(field);
        // A field with no component id never counts, whatever its type.
        if (componentId == null) {
            return false;
        }
        Type type = ControllerUtil.getInjectableType(field);

        if (type == Type.INFRASTRUCTURE ||
                type == Type.SERVICE ||
                type == Type.CONFIG ||
                type == Type.SCREEN_API ||
                type == Type.PROJECT_BEANS
                ) {
            return true;
        } else if (type == null) {
            return true;
        } else if (type == Type.ACTION ||
                 type == Type.DATASOURCE ||
                 type == Type.COMPONENT ||
                 type == Type.DATA_CONTAINER ||
                 type == Type.DATA_LOADER
        ) {
            // With no descriptor found for the controller, these types count as not written.
            XmlFile descriptor = WindowDescriptorService.getInstance(clazz.getProject()).findDescriptor(clazz);
            if (descriptor == null) {
                return false;
            }

            // True only when the descriptor holds an element for this id and type.
            PsiElement referencedElement = descriptorElementSearch.findReferencedElement(componentId, type, descriptor);

            return referencedElement != null;
        }

        // Any other type value counts as not written.
        return false;
    }

    private boolean annotatedAsWindowParam(PsiField field) {
        PsiAnnotation windowParamAnnotation = AnnotationUtil.findAnnotation(field, "com.telsaria.cuba.gui.WindowParam");
        return windowParamAnnotation != null;
    }
}
