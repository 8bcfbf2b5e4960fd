/*
 * Models a soft reference from a screen XML attribute value to controller fields, with one
 * possible target per controller. For each controller, the first field counts if its injectable
 * type is action, datasource, component, data container or data loader and its component id equals
 * the stored value. Controllers without such a field add nothing. The reference offers no
 * completion variants and leaves the element unchanged on rename.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.google.common.base.Objects;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentIdReference extends PsiPolyVariantReferenceBase<XmlAttributeValue> {

    /**
     * Controller classes searched by multiResolve; each one contributes at most one target.
     */
    private List<PsiClass> controllers;
    private String pathValue;

    public ComponentIdReference(XmlAttributeValue element,
                                List<PsiClass> controllers,
                                String pathValue) {
        // The range covers the value text without its quotes, and true makes the reference soft.
        super(element, ElementManipulators.getValueTextRange(element), true);
        this.controllers = controllers;
        this.pathValue = pathValue;
    }

    @NotNull
    @Override
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        return PsiElementResolveResult.createResults(StreamEx.of(controllers)
                .map(this::resolveForController)
                .nonNull()
                .toList());

    }

    @Nullable
    private PsiElement resolveForController(PsiClass psiClass) {
        for (PsiField field : psiClass.getAllFields()) {
            InjectableObject.Type injectableType = ControllerUtil.getInjectableType(field);
            if (injectableType == null
                    || !(injectableType == InjectableObject.Type.ACTION
                    || injectableType == InjectableObject.Type.DATASOURCE
                    || injectableType == InjectableObject.Type.COMPONENT
                    || injectableType == InjectableObject.Type.DATA_CONTAINER
                    || injectableType == InjectableObject.Type.DATA_LOADER
            )) {
                continue;
            }

            // Objects.equal treats two nulls as equal, so a null pathValue matches a field whose
            // component id is null.
            if (Objects.equal(ControllerUtil.getComponentId(field), pathValue)) {
                return field;
            }
        }
        return null;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        return PsiReference.EMPTY_ARRAY;
    }

    public PsiElement handleElementRename(@NotNull String newElementName) {
        // No rename to Components.
        return getElement();
    }
}
