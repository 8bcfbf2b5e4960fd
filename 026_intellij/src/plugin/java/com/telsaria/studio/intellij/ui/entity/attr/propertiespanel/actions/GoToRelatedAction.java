/*
 * Opens the source of the class behind the attribute's current "type" value when this field action
 * is triggered. An entity type opens in the entity properties editor and an enum type in the enum
 * designer, while a read-only file falls back to the plain text editor. The work is queued with
 * invokeLater, so the type is read when the action fires but navigation runs later on the
 * application thread.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.EnumPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

public class GoToRelatedAction extends SFieldWithActions.FieldAction {
    /**
     * MappingChangeAction uses this ID to find this action's button on the type field and show,
     * hide or disable it.
     */
    public static final String ID = "goTo";

    private final Project project;
    private final AttributeForm props;

    public GoToRelatedAction(Project project, AttributeForm props) {
        super(ID, EntityResourceBundle.message("AttributePropertiesPanel.goTo"), AllIcons.Actions.Forward);
        this.project = project;
        this.props = props;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {

        // Read before queuing, so the lambda uses the value as it was when the action fired, even
        // if the form changes before the queued code runs.
        Object propertyValue = props.getPropertyValue("type");

        ApplicationManager.getApplication().invokeLater(() -> {

            PsiClass pc = null;
            EditorType type = null;
            if (propertyValue instanceof EntityPsi) {
                pc = ((EntityPsi) propertyValue).getPsiClass();
                type = EditorType.ENTITY_PROPERTIES;
            } else if (propertyValue instanceof EnumPsi) {
                pc = ((EnumPsi) propertyValue).getPsiClass();
                type = EditorType.ENUM_DESIGNER;
            }

            // Any other value, such as a plain datatype or null, leaves pc null and the action
            // does nothing.
            if (pc == null)
                return;

            VirtualFile virtualFile = pc.getContainingFile().getVirtualFile();

            final FileEditorManager instance = FileEditorManager.getInstance(project);

            // Opens and focuses the file first, so the editor selection below applies to a file
            // that is already open.
            new OpenFileDescriptor(project, virtualFile).navigate(true);

            // type is non-null here because both branches that set pc also set it.
            if (virtualFile.isWritable()) {
                instance.setSelectedEditor(virtualFile, type.getId());
            } else {
                instance.setSelectedEditor(virtualFile, TextEditorProvider.getInstance().getEditorTypeId());
            }
        });
    }
}
