/*
 * IDE action that opens SubscribeToEventWizard and creates a backend event listener class from the
 * result. The enabling checks decide where the action appears, based on the selected files, module
 * or tree nodes. createElements hands the wizard's model to the creator that matches its concrete
 * type, which is the entity, application context or auth listener creator. The action returns the
 * created file as a single element, or an empty array when the wizard is cancelled or nothing is
 * created.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerCreator;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener.ApplicationContextListenerCreator;
import com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener.ApplicationContextModel;
import com.telsaria.studio.intellij.action.creation.eventListener.authListener.AuthListenerCreator;
import com.telsaria.studio.intellij.action.creation.eventListener.authListener.AuthModel;
import com.telsaria.studio.intellij.ui.cubatree.middleware.BeansSubSection;
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Arrays;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateBackendEventListenerAction extends CubaElementCreationAction {

    public GenerateBackendEventListenerAction() {
        super(CubaTreeBundle.message("Actions.new.backendListener.text"));
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // In the project tree, the action is offered when any selected file holds a non-embeddable
        // entity, or when the module resolved from the event is CORE or WEB.
        return CubaActionUtil.anySelectedPsiFileMatch(e, this::fileIsContainEntity) ||
                Arrays.asList(new CubaModule[]{CubaModule.CORE, CubaModule.WEB}).contains(getCubaModule(e));
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // In the CUBA tree, the action is offered on a middleware section node, anywhere under a
        // beans subsection, or on a file holding a non-embeddable entity.
        return CubaActionUtil.isOneOfNodesSelected(e, MiddlewareSection.class) ||
                CubaActionUtil.hasSpecifiedParent(e, BeansSubSection.class) ||
                CubaActionUtil.anySelectedPsiFileMatch(e, this::fileIsContainEntity);
    }

    @Override
    protected boolean isEnabledInViewConfigEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return super.isEnabledInViewConfigEditor(e, project);
    }

    /**
     * Files that cannot own classes yield false. Otherwise the result is true only if at least one
     * of the file's classes is an entity that is not embeddable; a file holding only embeddable
     * entities yields false.
     */
    private boolean fileIsContainEntity(@Nullable PsiFile file) {
        if (!(file instanceof PsiClassOwner))
            return false;

        return StreamEx.of(((PsiClassOwner) file).getClasses())
                .filter(MetadataUtil::isEntity)
                .map(EntityPsi::getInstance)
                .anyMatch(e -> !e.isEmbeddable());
    }

    /**
     * This no-argument form always reports CORE. createElements instead uses getCubaModule(event),
     * so the wizard gets the module from the action event.
     */
    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent event,
                                          @NotNull PsiDirectory directory) {
        // The selected entity is passed to the wizard together with the module.
        Entity targetEntity = CubaActionUtil.getSelectedEntity(project, event.getDataContext());
        CubaModule module = getCubaModule(event);

        SubscribeToEventWizard wizard = new SubscribeToEventWizard(project, module, targetEntity);

        PsiElement listenerClass = null;
        // A cancelled wizard skips creation entirely, so listenerClass stays null and an empty
        // array is returned.
        if (wizard.showAndGet()) {
            EventListenerModel listenerModel = wizard.getModel();
            // Each model type goes to its own creator. A model of any other type is not created
            // and leaves listenerClass null.
            if (listenerModel instanceof EntityListenerModel)
                listenerClass = EntityListenerCreator.getInstance(project)
                        .createEventListener((EntityListenerModel) listenerModel);
            else if (listenerModel instanceof ApplicationContextModel)
                listenerClass = ApplicationContextListenerCreator.getInstance(project)
                        .createEventListener((ApplicationContextModel) listenerModel);
            else if (listenerModel instanceof AuthModel)
                listenerClass = AuthListenerCreator.getInstance(project).createEventListener((AuthModel) listenerModel);
        }

        // Creators return null when the package directory cannot be found or template creation
        // fails, and that case is also reported as an empty array.
        return listenerClass == null ? PsiElement.EMPTY_ARRAY : new PsiElement[]{listenerClass};
    }
}
