package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Text editor of the screen's controller class name (the root window's "class" attribute).
 */
public class SdRootClassEditor extends SdTextFieldEditor<JBTextField> {

    private SdRootClassEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected JBTextField createEditorComponent() {
        return new JBTextField();
    }

    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdRootClassEditor(tableCellEditor, project));
        return tableCellEditor;
    }
}
