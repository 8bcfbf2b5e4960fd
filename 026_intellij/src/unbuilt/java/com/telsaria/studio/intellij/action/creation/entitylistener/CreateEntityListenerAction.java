/*
 * Creates an entity listener for the core module. It finds the first entity declared in the
 * selected files, shows a creation dialog pre-filled with that entity and the target directory,
 * and hands the resulting model to the project's `EntityListenerCreator`. The created file is
 * returned as the only element; otherwise an empty array is returned.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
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
        // The action label is read from the message bundle by key.
        super(CubaTreeBundle.message("Actions.new.entityListener.text"));
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project,
                                          @NotNull AnActionEvent e,
                                          @NotNull PsiDirectory directory) {
        Entity entity = getSelectedEntity(e);
        EntityChangedEventListenerCreationDialog dialog = new EntityChangedEventListenerCreationDialog(project, entity, directory);
        EntityListenerModel model = dialog.showAndGetResult();
        // When the dialog yields no model, nothing is created and an empty array is returned.
        if (model == null) return PsiElement.EMPTY_ARRAY;
        PsiFile file = EntityListenerCreator.getInstance(project).createEventListener(model);
        // A null file from the creator is turned into an empty array, so the non-null return
        // contract holds.
        return file == null ? PsiElement.EMPTY_ARRAY : new PsiElement[]{file};
    }

    @Nullable
    private Entity getSelectedEntity(@NotNull AnActionEvent e) {
        // Selected files are scanned in order and the first non-null entity wins. For example,
        // files [A without entity, B declaring X] give X. If no file declares an entity, the
        // result is null and the dialog receives null.
        return StreamEx.of(CubaActionUtil.getSelectedPsiFiles(e))
                .map(MetadataUtil::getFirstEntity)
                .findFirst(Objects::nonNull)
                .orElse(null);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on a background thread rather than the UI thread.
        return ActionUpdateThread.BGT;
    }
}
