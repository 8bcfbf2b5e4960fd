/*
 * Table cell editor for icon properties that adds an icon-picker button to its text field whenever
 * a property is set.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.fields.ExtendableTextField;

import org.jetbrains.annotations.NotNull;

public class SdIconEditor extends SdLocalizedPropertyEditor {

    /**
     * Pairs a new table cell editor with this editor, the cell editor serving as its editing
     * listener.
     */
    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdIconEditor(tableCellEditor, project));
        return tableCellEditor;
    }

    private SdIconEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);

        // The child component is cast, so it must be an ExtendableTextField; the extension is
        // added after super.setProperty on every call.
        ExtendableTextField textField = (ExtendableTextField) editorComponent.getChildComponent();
        textField.addExtension(ExtensionAction.createExtension(new IconEditAction(this)));
    }
}
