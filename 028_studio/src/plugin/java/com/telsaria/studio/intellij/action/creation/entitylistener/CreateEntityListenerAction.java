/*
 * Action that creates an entity-changed event listener, with CORE as its module. createElements
 * takes the first entity found among the selected files and rejects it with an error notification
 * if it lacks the UUID flag. Otherwise it opens a dialog seeded with that entity and the target
 * directory and hands the dialog's model to EntityListenerCreator. The result is an empty array on
 * rejection, cancellation or failed creation, and otherwise the single created file.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateEntityListenerAction extends CubaElementCreationAction {

    public CreateEntityListenerAction() {
        super(CubaTreeBundle.message("Actions.new.entityListener.text"));
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent event, @NotNull PsiDirectory directory) {
        Entity selectedEntity = getSelectedEntity(event);
        // A null selection is allowed, and the dialog then opens without a preset entity; the UUID
        // check applies only when an entity was found.
        if (selectedEntity != null && !selectedEntity.isHasUuidEx()) {
            String msg = CubaTreeBundle.message("Actions.new.entityListener.entityWithoutUuid");
            CubaNotificationsManager.showNotification(msg, NotificationType.ERROR, project);
            return PsiElement.EMPTY_ARRAY;
        }

        EntityChangedEventListenerCreationDialog creationDialog = new EntityChangedEventListenerCreationDialog(project, selectedEntity, directory);
        EntityListenerModel entityListenerModel = creationDialog.showAndGetResult();
        // A null model means the dialog was cancelled.
        if (entityListenerModel == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        EntityListenerCreator entityListenerCreator = EntityListenerCreator.getInstance(project);
        PsiFile psiFile = entityListenerCreator.createEventListener(entityListenerModel);

        return psiFile == null ? PsiElement.EMPTY_ARRAY : new PsiElement[] {psiFile};
    }

    @Nullable
    private Entity getSelectedEntity(@NotNull AnActionEvent e) {
        // Maps each selected file to its first entity and keeps the first non-null one, giving
        // null when no file yields an entity.
        return StreamEx.of(CubaActionUtil.getSelectedPsiFiles(e))
                .map(MetadataUtil::getFirstEntity)
                .findFirst(Objects::nonNull)
                .orElse(null);
    }
}
