/*
 * Field action that opens the class behind the attribute's type: an entity type opens in the
 * entity properties editor and an enum type in the enum designer. The type value is read when the
 * action fires, and navigation is deferred with invokeLater. Other type values, such as basic
 * datatypes, do nothing.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.EnumPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions$FieldAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

class AttributePropertiesPanel$GoToRelatedAction extends SFieldWithActions$FieldAction {
    public static final String ID = "goTo";
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$GoToRelatedAction(AttributePropertiesPanel attributePropertiesPanel) {
        // The base field action receives the ID, the localized label and the forward icon.
        super(ID, EntityResourceBundle.message("AttributePropertiesPanel.goTo"), AllIcons.Actions.Forward);
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The value is read before invokeLater, so the deferred lambda uses the type selected at
        // click time even if the field changes before it runs.
        Object typeRelatedObject = panel.props.getPropertyValue("type");
        ApplicationManager.getApplication().invokeLater(() -> {
            PsiClass psiClass = null;
            EditorType editorType = null;
            if (typeRelatedObject instanceof EntityPsi) {
                psiClass = ((EntityPsi) typeRelatedObject).getPsiClass();
                editorType = EditorType.ENTITY_PROPERTIES;
            } else if (typeRelatedObject instanceof EnumPsi) {
                psiClass = ((EnumPsi) typeRelatedObject).getPsiClass();
                editorType = EditorType.ENUM_DESIGNER;
            }
            // The class is null for types that are neither entities nor enums, or when getPsiClass
            // returns null; editorType is set whenever psiClass is non-null, so the later getId
            // call has a value.
            if (psiClass == null) {
                return;
            }

            VirtualFile virtualFile = psiClass.getContainingFile().getVirtualFile();
            FileEditorManager editorManager = FileEditorManager.getInstance(panel.project);
            OpenFileDescriptor ofd = new OpenFileDescriptor(panel.project, virtualFile);
            // navigate(true) opens the file and requests focus, and the setSelectedEditor call
            // that follows picks which editor tab is shown for it.
            ofd.navigate(true);
            // Writable files open in the matching designer editor, while read-only files fall back
            // to the plain text editor.
            if (virtualFile.isWritable()) {
                editorManager.setSelectedEditor(virtualFile, editorType.getId());
            } else {
                editorManager.setSelectedEditor(virtualFile, TextEditorProvider.getInstance().getEditorTypeId());
            }
        });
    }
}
