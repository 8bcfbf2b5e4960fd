package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.view.ViewEditorListener;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Field action that asks the view editor to create a view for the owner entity and hands the new
 * view on (SdDsViewEditor's nested action, for fields outside the property editor).
 */
public abstract class NewViewAction extends SFieldWithActions.FieldAction {
    protected final Project project;

    public NewViewAction(Project project) {
        super("newViewAction", SdResourceBundle.message("NewViewAction.description"),
                AllIcons.General.InlineAddHover);
        this.project = project;
    }

    /**
     * Whether afterEditingView runs later on the event thread rather than in the editor's callback.
     */
    protected boolean isInvokeLater() {
        return true;
    }

    @Nullable
    protected abstract Entity getOwnerEntity();

    protected abstract void afterEditingView(View view);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Entity entity = getOwnerEntity();
        // Without an owning entity there is nothing to create a view for.
        if (entity == null) {
            return;
        }
        project.getMessageBus().syncPublisher(ViewEditorListener.VIEW_EDITOR_LISTENER)
                .createView(entity, (v, item) -> {
                    if (isInvokeLater()) {
                        ApplicationManager.getApplication().invokeLater(() -> afterEditingView(v));
                    } else {
                        afterEditingView(v);
                    }
                }, true);
    }
}
