package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Text editor of the screen's controller class name (the root window's "class" attribute).
 * Its button opens the controller class in the rename refactoring.
 */
public class SdRootClassEditor extends SdTextFieldEditor<RootClassEditField> {

    private SdRootClassEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected RootClassEditField createEditorComponent() {
        return new RootClassEditField(this);
    }

    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdRootClassEditor(tableCellEditor, project));
        return tableCellEditor;
    }
}
