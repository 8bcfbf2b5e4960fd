/*
 * Creates one component id reference for each string literal that sits inside an annotation inside
 * a class, choosing which descriptor element types it may resolve to. The choice depends on the
 * annotation's qualified name and, for Subscribe, on the target read from the annotation. Other
 * elements get no references.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.intellij.generator.ui.InjectableObject.Type;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ComponentFromAnnotationReferenceProvider extends PsiReferenceProvider {
    /**
     * Each instance builds these type arrays once; each reference it creates shares the chosen
     * array and only reads it.
     */
    private final Type[] COMPONENTS_AND_ACTIONS = new Type[] {Type.COMPONENT, Type.ACTION};
    private final Type[] DATA_LOADERS = new Type[] {Type.DATA_LOADER};
    private final Type[] DATA_CONTAINERS = new Type[] {Type.DATA_CONTAINER};
    private final Type[] COMPONENTS = new Type[] {Type.COMPONENT};

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        if (element instanceof PsiLiteralExpression) {
            Object value = ((PsiLiteralExpression) element).getValue();
            // Non-string constants, such as numbers, and literals with no value get no reference.
            if (value instanceof String) {
                PsiClass clazz = PsiTreeUtil.getParentOfType(element, PsiClass.class);

                PsiAnnotation annotation = PsiTreeUtil.getParentOfType(element, PsiAnnotation.class);

                // The reference needs an enclosing class to find the descriptor and an enclosing
                // annotation to choose the types.
                if (clazz != null && annotation != null) {
                    Type[] searchTypes = Type.EMPTY_ARRAY;
                    boolean showVariants = true;
                    if ("com.telsaria.cuba.gui.screen.Subscribe".equals(annotation.getQualifiedName())) {
                        // Subscribe ids are never offered as completion; the target decides what
                        // they resolve to.
                        showVariants = false;

                        Target controllerComponent = Target.findFromPsiAnnotation(annotation);
                        // A missing target, or one not listed below, leaves the types empty, so
                        // the reference never resolves.
                        if (controllerComponent != null) {
                            switch (controllerComponent) {
                                case COMPONENT:
                                    // A COMPONENT target searches components first, then actions.
                                    searchTypes = COMPONENTS_AND_ACTIONS;
                                    break;
                                case DATA_LOADER:
                                    searchTypes = DATA_LOADERS;
                                    break;
                                case DATA_CONTAINER:
                                    searchTypes = DATA_CONTAINERS;
                                    break;
                            }
                        }
                    }
                    else if ("com.telsaria.cuba.gui.screen.EditedEntityContainer".equals(annotation.getQualifiedName())) {
                        // EditedEntityContainer resolves only to data containers and still shows
                        // variants.
                        searchTypes = DATA_CONTAINERS;
                    }
                    else {
                        // Any other annotation resolves only to components.
                        searchTypes = COMPONENTS;
                    }

                    return new PsiReference[]{
                            new AnnotationComponentIdReference(this, (PsiLiteralExpression) element, (String) value,
                                    clazz, showVariants, searchTypes)
                    };
                }
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }
}
