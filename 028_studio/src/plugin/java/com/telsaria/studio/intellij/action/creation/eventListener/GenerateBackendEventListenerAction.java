/*
 * Provides the IDE action that creates a backend event listener through a wizard. In the project
 * tree it is enabled when a selected file contains an entity for which isHasUuidEx holds, or when
 * the module taken from the event is core or web. In the studio tree it is enabled when the
 * middleware section is selected, a beans node is a parent, or such a file is selected.
 * createElements rejects a selected entity without isHasUuidEx, shows SubscribeToEventWizard, and
 * passes the resulting model to the creator matching its concrete type. The created file, if any,
 * comes back as the single element.
 */
package com.telsaria.studio.intellij.action.creation.eventListener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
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
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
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
        return CubaActionUtil.anySelectedPsiFileMatch(e, this::fileIsContainAppropriateEntity) ||
                Arrays.asList(CubaModule.CORE, CubaModule.WEB).contains(getCubaModule(e));
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, MiddlewareSection.class)
                || CubaActionUtil.hasSpecifiedParent(e, BeansSubSection.class)
                || CubaActionUtil.anySelectedPsiFileMatch(e, this::fileIsContainAppropriateEntity);
    }

    @Override
    protected boolean isEnabledInViewConfigEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return super.isEnabledInViewConfigEditor(e, project);
    }

    /**
     * A null file or one that is not a PsiClassOwner is rejected; otherwise only classes
     * MetadataUtil treats as entities are checked, and one with isHasUuidEx true is enough.
     */
    private boolean fileIsContainAppropriateEntity(@Nullable PsiFile file) {
        if (!(file instanceof PsiClassOwner))
            return false;
        StreamEx<PsiClass> stream = StreamEx.of(((PsiClassOwner) file).getClasses())
                .filter(MetadataUtil::isEntity);
        return stream
                .map(EntityPsi::getInstance)
                .anyMatch(Entity::isHasUuidEx);
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory directory) {
        Entity selectedEntity = CubaActionUtil.getSelectedEntity(project, e.getDataContext());
        CubaModule currentModule = getCubaModule(e);

        // A null entity skips this check and reaches the wizard as null; an entity without
        // isHasUuidEx gets an error notification and nothing is created.
        if (selectedEntity != null && !selectedEntity.isHasUuidEx()) {
            CubaNotificationsManager.showNotification(
                    CubaTreeBundle.message("Actions.new.entityListener.entityWithoutUuid"),
                    NotificationType.ERROR, project);
            return PsiElement.EMPTY_ARRAY;
        }
        SubscribeToEventWizard wizard = new SubscribeToEventWizard(project, currentModule, selectedEntity);

        PsiFile psiFile = null;
        // Cancelling the wizard leaves psiFile null, so an empty array is returned.
        if (wizard.showAndGet()) {
            EventListenerModel model = wizard.getModel();
            // Dispatch on the model's concrete type, each creator fetched for this project; a
            // model of any other type creates nothing.
            if (model instanceof EntityListenerModel) {
                psiFile = EntityListenerCreator.getInstance(project)
                        .createEventListener((EntityListenerModel) model);
            } else if (model instanceof ApplicationContextModel) {
                psiFile = ApplicationContextListenerCreator.getInstance(project)
                        .createEventListener((ApplicationContextModel) model);
            } else if (model instanceof AuthModel) {
                psiFile = AuthListenerCreator.getInstance(project)
                        .createEventListener((AuthModel) model);
            }
        }
        // Creator failures also yield null, so the caller sees an empty array rather than an
        // exception.
        return psiFile == null ? PsiElement.EMPTY_ARRAY : new PsiElement[]{psiFile};
    }
}
