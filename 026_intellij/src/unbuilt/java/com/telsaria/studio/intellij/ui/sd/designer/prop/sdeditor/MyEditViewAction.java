/*
 * Provides the inline edit button of the view field in SdDsViewEditor. On click it first checks
 * isEditable for the currently selected view. It then either opens the inline view editor or
 * publishes an edit request on the project message bus, whose callback commits the saved view's
 * name. The editor also calls isEditable to enable or disable the button.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.view.ViewEditorListener;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

class MyEditViewAction  extends SFieldWithActions.FieldAction {

    public static final String EDIT_VIEW_ACTION_ID = "editViewAction";
    final SdDsViewEditor editor;

    MyEditViewAction(SdDsViewEditor editor) {
        super(EDIT_VIEW_ACTION_ID,
                SdResourceBundle.message("EditViewAction.description"),
                AllIcons.General.Inline_edit_hovered
        );
        this.editor = editor;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        View view = editor.getSelectedView();
        if (!isEditable(editor.project, view)) {
            return;
        }
        if (editor.isValueInlineView()) {
            editor.showInlineViewEditor(editor.component);
        } else {
            ViewEditorListener editorListener = editor.project.getMessageBus().syncPublisher(ViewEditorListener.VIEW_EDITOR_LISTENER);
            // After the shared view is saved, the cell editor stops with the saved view's name as
            // its value.
            editorListener.editView(view, savedView -> editor.stopEditing(savedView.getName()));
        }
    }

    public boolean isEditable(Project project, View view) {
        // Null views and system views are never editable.
        if (view == null || view.isSystem()) {
            return false;
        }
        if (view.getViewConfig() != null) {
            // A view with a config is editable only when the project reports it as one of its own.
            return StudioProject.getInstance(project).viewFromProject(view);
        }
        // a view without config is editable only while its tag is not yet written to a file
        if (!(view instanceof ViewPsi)) {
            return false;
        }
        XmlTag xmlTag = ((ViewPsi) view).getConfigItem().getXmlTag();
        return xmlTag != null && !xmlTag.isPhysical();
    }
}
