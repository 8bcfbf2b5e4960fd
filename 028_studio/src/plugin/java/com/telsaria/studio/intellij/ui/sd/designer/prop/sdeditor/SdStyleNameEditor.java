/*
 * Edits a style name property through a text field whose button opens a separate style name
 * editor. The table cell editor is built first and passed in as the listener. The project goes to
 * the base class so the field can reach it.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import org.jetbrains.annotations.NotNull;

public class SdStyleNameEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {

    public static SdTableCellEditor createForTable(Project project){
        SdTableCellEditor editor=new SdTableCellEditor();
        editor.init(new SdStyleNameEditor(editor,project));
        return editor;
    }

    private SdStyleNameEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {
        return new StyleNameEditField(this);
    }
}
