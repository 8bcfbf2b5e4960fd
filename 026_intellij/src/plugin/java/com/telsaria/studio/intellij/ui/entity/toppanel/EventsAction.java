/*
 * Notification-panel popup listing the project's listener methods that take an EntityChangedEvent
 * for this entity; it navigates to the chosen one or creates a new listener. getItems walks every
 * bean definition class in the project's production scope and keeps the methods
 * isEntityChangedMethod accepts, holding each through a smart pointer. onCreateItem runs
 * CreateEntityListenerAction with a stub data context built from the project and the entity.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel;

import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.creation.entitylistener.CreateEntityListenerAction;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.PresentationWrapper;
import com.intellij.lang.jvm.JvmParameter;
import com.intellij.lang.jvm.types.JvmType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.util.PsiNavigateUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventsAction extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<SmartPsiElementPointer>> {

    public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.events");
    public static final Icon ICON = CubaIcons.EVENT_ICON;

    private EntityPsi entityPsi;

    private Project project;

    public EventsAction(EntityPsi entityPsi, Project project) {
        this.entityPsi = entityPsi;
        this.project = project;
    }

    @Override
    protected List<PresentationWrapper<SmartPsiElementPointer>> getItems() {
        BeanSearch beanSearch = BeanSearch.getInstance(project);
        List<PresentationWrapper<SmartPsiElementPointer>> items = new ArrayList<>();
        // Only writable classes are scanned, so methods in read-only classes are never listed; the
        // visitor returns true after each class.
        beanSearch.walkBeanDefinitionClasses(GlobalSearchScopesCore.projectProductionScope(project), (psiClass) -> {
            if (psiClass.isWritable())
                for (PsiMethod psiMethod : psiClass.getMethods()) {
                    if (isEntityChangedMethod(psiMethod)) {
                        // A smart pointer keeps the entry usable if the PSI is reparsed between
                        // building the popup and choosing an entry.
                        SmartPsiElementPointer pointer = SmartPointerManager.getInstance(project)
                                .createSmartPsiElementPointer(psiMethod);
                        PsiClass containingClass = psiMethod.getContainingClass();
                        if (containingClass != null) {
                            // The caption joins class and method name with '#', as in
                            // OrderListener#onOrderChanged.
                            String name = containingClass.getName() + "#" + psiMethod.getName();
                            items.add(new PresentationWrapper<>(pointer, name));
                        }
                    }
                }
            return true;
        });
        return items;
    }

    /**
     * Accepts only a method with exactly one parameter whose class type passes
     * MetadataUtil.isDeepInheritor against EntityChangedEvent and whose first type argument
     * resolves to this entity's class. A raw EntityChangedEvent, an unresolved type or a listener
     * for another entity gives false, so onChanged(EntityChangedEvent<Order, UUID>) matches only
     * in the Order entity's panel.
     */
    private boolean isEntityChangedMethod(PsiMethod psiMethod) {
        JvmParameter[] parameters = psiMethod.getParameters();
        if (parameters.length != 1)
            return false;

        // 1.4.32's JvmParameter has no getType; a method's parameters are PsiParameters.
        JvmType type = ((PsiParameter) parameters[0]).getType();

        // Primitive and array parameter types are not class types, so they are rejected here.
        if (!(type instanceof PsiClassType))
            return false;

        PsiClassType psiClassType = (PsiClassType) type;
        PsiClass psiClass = psiClassType.resolve();
        if (psiClass != null && MetadataUtil.isDeepInheritor(psiClass,
                "com.telsaria.cuba.core.app.events.EntityChangedEvent", true)) {
            PsiType[] typeArguments = psiClassType.getParameters();
            if (typeArguments.length > 0) {
                PsiType psiType = typeArguments[0];
                if (psiType instanceof PsiClassType) {
                    // Compared with equals, so a listener for a superclass or subclass of the
                    // entity does not match.
                    return entityPsi.getPsiClass().equals(((PsiClassType) psiType).resolve());
                }
            }
            return false;
        } else
            return false;
    }

    @Override
    protected void onSelectItem(@NotNull PresentationWrapper<SmartPsiElementPointer> selectedItem) {
        PsiNavigateUtil.navigate(selectedItem.getSource().getElement());
    }

    @NotNull
    @Override
    public Icon getIcon() {
        return ICON;
    }

    @NotNull
    @Override
    public String getCaption() {
        return CAPTION;
    }

    @Nullable
    @Override
    public String getCreateItemCaption() {
        // The create entry caption is given only when an EntityWriter can be obtained for the
        // entity class; otherwise the result is null.
        return (EntityWriter.getInstance(entityPsi.getPsiClass()) != null) ?
                "Create EntityChangedEvent listener" : null;
    }

    @Override
    public String getNotFoundCaption() {
        return EntityResourceBundle.message("EntityEditorNotificationProvider.noEvents");
    }

    @Override
    protected void onCreateItem() {
        CreateEntityListenerAction createEntityListenerAction = new CreateEntityListenerAction();
        // The action receives the project and entity through the stub context, and the event uses
        // the project-tree place and a null presentation.
        StubDataContext stubDataContext = new StubDataContext(project, entityPsi);

        createEntityListenerAction.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(), null, stubDataContext));
    }
}
