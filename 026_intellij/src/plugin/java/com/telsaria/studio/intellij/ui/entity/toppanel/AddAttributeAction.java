/*
 * Notification-panel button that, when clicked in a text editor, hands
 * GenerateEntityAttributeHandler the editor, the entity's class and a flag telling whether the
 * click came from a mouse event at (0, 0). The caption and icon are shared constants, and the
 * entity, editor and project are fixed at construction.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.action.insight.GenerateEntityAttributeHandler;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class AddAttributeAction extends CubaEditorNotificationPanel.ActionInfo {

    public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.addAttribute");
    public static final Icon ICON = AllIcons.Nodes.Field;

    private EntityPsi entityPsi;
    private FileEditor fileEditor;
    private Project project;

    public AddAttributeAction(EntityPsi entityPsi, FileEditor fileEditor, Project project) {
        this.entityPsi = entityPsi;
        this.fileEditor = fileEditor;
        this.project = project;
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

    @Override
    public void onClickNotificationBtn(AnActionEvent event) {
        // Only a text editor exposes an Editor for the handler, so for any other FileEditor the
        // click does nothing.
        if(fileEditor instanceof TextEditor) {
            Editor editor = ((TextEditor) fileEditor).getEditor();

            InputEvent inputEvent = event.getInputEvent();
            // True only for a MouseEvent whose x and y are both 0; a keyboard event or a null
            // input event gives false.
            boolean atOrigin = inputEvent instanceof MouseEvent && ((MouseEvent) inputEvent).getX() == 0 && ((MouseEvent) inputEvent).getY() == 0;

            GenerateEntityAttributeHandler.invoke(project, editor, entityPsi.getPsiClass(), atOrigin);
        }
    }

}
