/*
 * Creates an entity change listener from an IDE action bound to the core module. It takes the
 * first entity found in the selected files and opens the creation dialog with that entity
 * preselected. The dialog's model then goes to the project's EntityListenerCreator service. The
 * action yields the created file, or an empty array if the dialog gives no result or no file is
 * created.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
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

        // A null result ends the action here without touching the creator service.
        EntityListenerModel result = new EntityChangedEventListenerCreationDialog(project, selectedEntity, directory).showAndGetResult();
        if (result == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        PsiFile file = EntityListenerCreator.getInstance(project).createEventListener(result);

        // The creator may return null, and that case is reported as no created elements rather
        // than as an error.
        return file == null
                ? PsiElement.EMPTY_ARRAY
                : new PsiElement[]{file};
    }

    @Nullable
    private Entity getSelectedEntity(@NotNull AnActionEvent e) {
        // Walks the selected files in order, maps each to its first entity, and keeps the first
        // non-null one. It returns null when no selected file holds an entity, which the dialog
        // accepts as "no preselection".
        return StreamEx.of(CubaActionUtil.getSelectedPsiFiles(e))
                .map(MetadataUtil::getFirstEntity)
                .findFirst(Objects::nonNull)
                .orElse(null);
    }

}
