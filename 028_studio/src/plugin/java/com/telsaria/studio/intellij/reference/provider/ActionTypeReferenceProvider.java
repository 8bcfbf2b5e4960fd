/*
 * Attaches a reference to XML attribute values that CubaWindows accepts as UI controller
 * descriptor values and whose enclosing tag is named "action", so that the attribute text resolves
 * to action classes and offers completion. getReferencesByElement builds one ActionTypeReference
 * for each such value. multiResolve asks ActionTypeSearch for the classes registered under that
 * type string across the whole project scope. getVariants walks all action classes and keeps those
 * on one side of the PickerFieldAction hierarchy, chosen by whether the tag sits inside a picker
 * field. From the kept classes it collects the values of their ActionType annotations.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.FilteringProcessor;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ActionTypeReferenceProvider extends PsiReferenceProvider {
    /**
     * Fully qualified name of the base class that getVariants uses to tell picker field actions
     * apart from other actions.
     */
    private static final String PICKER_FIELD_ACTION = "com.telsaria.cuba.gui.components.PickerField.PickerFieldAction";

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        PsiReference[] empty = PsiReference.EMPTY_ARRAY;

        if (element instanceof XmlAttributeValue &&
                CubaWindows.isUiControllerDescriptor((XmlAttributeValue) element)) {

            XmlTag tag = PsiTreeUtil.getParentOfType(element, XmlTag.class);
            // Only a tag whose local name is action gets a reference; any other descriptor
            // attribute value gets none.
            if (tag != null && tag.getLocalName().equals("action")) {
                XmlAttributeValue attrValue = (XmlAttributeValue) element;
                // The whole attribute value, without quotes, becomes the type string that the
                // reference resolves.
                String prefix = attrValue.getValue();
                return new PsiReference[]{new ActionTypeReference(attrValue, prefix)};
            }
        }

        return empty;
    }

    class ActionTypeReference extends PsiPolyVariantReferenceBase<XmlAttributeValue> {
        private final String actionType;

        public ActionTypeReference(XmlAttributeValue element, String actionType) {
            super(element);
            this.actionType = actionType;
        }

        @NotNull
        @Override
        public ResolveResult[] multiResolve(boolean incompleteCode) {
            Project project = myElement.getProject();

            List<PsiClass> classes = new ArrayList<>();

            GlobalSearchScope scope = GlobalSearchScope.allScope(project);

            // The callback returns true so the search keeps going and every class with this type
            // is collected; several classes can share a type, which makes the reference
            // poly-variant, and an empty list leaves it unresolved.
            ActionTypeSearch.getInstance(project).findActionClassByType(scope, actionType, action -> {
                classes.add(action);
                return true;
            });


            return PsiElementResolveResult.createResults(classes);
        }

        /**
         * Walks up three levels: the attribute's tag, that tag's parent, and the parent's parent;
         * it returns true only when that third tag's local name is in CubaWindows.PICKER_FIELDS,
         * and false when any level is missing.
         */
        private boolean isPickerAction() {
            boolean isPickerActionType = false;
            XmlTag tag = PsiTreeUtil.getParentOfType(getElement(), XmlTag.class);
            if (tag != null) {
                XmlTag actionsTag = tag.getParentTag();
                if (actionsTag != null) {
                    XmlTag pickerFieldTag = actionsTag.getParentTag();
                    if (pickerFieldTag != null &&
                            CubaWindows.PICKER_FIELDS.contains(pickerFieldTag.getLocalName())) {
                        isPickerActionType = true;
                    }
                }
            }
            return isPickerActionType;
        }

        @NotNull
        @Override
        public Object[] getVariants() {
            boolean isPickerActionType = isPickerAction();

            Project project = myElement.getProject();
            PsiClass parentAction = JavaPsiFacade.getInstance(project).findClass(PICKER_FIELD_ACTION,
                    GlobalSearchScope.allScope(project));


            // Without the base class on the classpath, picker actions can't be told apart, so a
            // picker context offers no variants; in other contexts every action class then passes
            // the condition.
            if (parentAction == null && isPickerActionType) {
                return PsiReference.EMPTY_ARRAY;
            }

            // In a picker context it keeps deep inheritors of PickerFieldAction, otherwise it
            // keeps classes that don't inherit from it; a class extending PickerFieldAction is
            // offered inside a picker field's actions but not in a plain action tag.
            Condition<PsiClass> classCondition = psiClass -> isPickerActionType ?
                    psiClass.isInheritor(parentAction, true) :
                    parentAction == null || !psiClass.isInheritor(parentAction, true);

            // A set, so that a type string declared by several classes appears once among the
            // variants.
            Set<String> actionTypes = new HashSet<>();
            FilteringProcessor<PsiClass> processor = new FilteringProcessor<>(classCondition, psiClass -> {
                // Classes without the ActionType annotation or its value attribute add nothing,
                // but the callback still returns true so the walk goes on.
                PsiAnnotation annotation = psiClass.getAnnotation("com.telsaria.cuba.gui.components.ActionType");
                if (annotation != null) {
                    PsiAnnotationMemberValue member = annotation.findAttributeValue("value");
                    if (member != null) {
                        actionTypes.add(CubaAnnotationUtil.getStringAttributeValue(member));
                    }
                }
                return true;
            });

            ActionTypeSearch.getInstance(project).walkActionClasses(GlobalSearchScope.allScope(project), processor);

            return actionTypes.toArray();
        }
    }
}
