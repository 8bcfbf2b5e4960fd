/*
 * Generates a backend event listener through a wizard that can produce an entity,
 * application-context or auth listener model. Whether the action is enabled depends on where it is
 * invoked: in the project tree, an entity file or the core/web module is needed; in the CUBA tree,
 * a middleware node, a beans subsection ancestor or an entity file is needed. On confirmation,
 * `createElements` picks the creator that matches the model's runtime type and returns the created
 * file, or an empty array.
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
import com.intellij.openapi.actionSystem.ActionUpdateThread;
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
        // Enabled when any selected file holds a non-embeddable entity. It is also enabled without
        // such a file when the module resolved from the event is `CORE` or `WEB`.
        return CubaActionUtil.anySelectedPsiFileMatch(e, this::fileIsContainEntity)
                || Arrays.asList(CubaModule.CORE, CubaModule.WEB).contains(getCubaModule(e));
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Any one of three conditions is enough: a `MiddlewareSection` node is selected, the
        // selection lies under a `BeansSubSection`, or a selected file holds a non-embeddable
        // entity.
        return CubaActionUtil.isOneOfNodesSelected(e, MiddlewareSection.class) ||
                CubaActionUtil.hasSpecifiedParent(e, BeansSubSection.class) ||
                CubaActionUtil.anySelectedPsiFileMatch(e, this::fileIsContainEntity);
    }

    @Override
    protected boolean isEnabledInViewConfigEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        // This override only delegates to the base class and adds no condition of its own.
        return super.isEnabledInViewConfigEditor(e, project);
    }

    private boolean fileIsContainEntity(@Nullable PsiFile file) {
        // The `instanceof` test is false for null and for files that do not own classes, so both
        // yield false.
        if (!(file instanceof PsiClassOwner)) return false;
        // Only entity classes are checked. The file qualifies if at least one of them is not
        // embeddable, so a file whose entities are all embeddable yields false.
        return StreamEx.of(((PsiClassOwner) file).getClasses())
                .filter(MetadataUtil::isEntity)
                .map(EntityPsi::getInstance)
                .anyMatch(entityPsi -> !entityPsi.isEmbeddable());
    }

    @Override
    protected CubaModule getCubaModule() {
        // This no-argument variant is fixed to `CORE`, while `createElements` and
        // `isEnabledInProjectTree` use the per-event `getCubaModule(e)`.
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project,
                                          @NotNull AnActionEvent e,
                                          @NotNull PsiDirectory directory) {
        // The entity resolved from the data context and the module taken from the event seed the
        // wizard's initial state.
        Entity entity = CubaActionUtil.getSelectedEntity(project, e.getDataContext());
        CubaModule cubaModule = getCubaModule(e);
        SubscribeToEventWizard wizard = new SubscribeToEventWizard(project, cubaModule, entity);
        // The file stays null when the wizard is not confirmed or the model matches none of the
        // three types; in those cases an empty array is returned.
        PsiFile file = null;
        if (wizard.showAndGet()) {
            EventListenerModel model = wizard.getModel();
            // The model's runtime type selects the creator. Each branch casts the model and calls
            // that creator's project instance.
            if (model instanceof EntityListenerModel) {
                EntityListenerModel entityListenerModel = (EntityListenerModel) model;

                file = EntityListenerCreator.getInstance(project).createEventListener(entityListenerModel);
            } else if (model instanceof ApplicationContextModel) {
                ApplicationContextModel applicationContextModel = (ApplicationContextModel) model;

                file = ApplicationContextListenerCreator.getInstance(project).createEventListener(applicationContextModel);
            } else if (model instanceof AuthModel) {
                AuthModel authModel = (AuthModel) model;

                file = AuthListenerCreator.getInstance(project).createEventListener(authModel);
            }
        }

        // A null file becomes an empty array, so callers always get a non-null array with zero or
        // one element.
        return file == null ? PsiElement.EMPTY_ARRAY : new PsiElement[]{file};
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // As with the entity-listener action, update checks run on a background thread.
        return ActionUpdateThread.BGT;
    }
}
