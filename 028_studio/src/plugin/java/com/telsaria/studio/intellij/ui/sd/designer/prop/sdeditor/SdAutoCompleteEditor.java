/*
 * Property editor for table cells whose text field completes from the property's options.
 * createForTable uses a new SdTableCellEditor as the listener. Each setProperty call refreshes the
 * completion list for the item's component and screen.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyOptionsHelper;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SdAutoCompleteEditor extends SdTextFieldEditor<SdAutoCompleteComboBoxWithActions> {

    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor editor = new SdTableCellEditor();
        editor.init(new SdAutoCompleteEditor(editor, project));
        return editor;
    }

    /**
     * Private, so instances come only from createForTable, which ties each editor to its table
     * cell listener.
     */
    private SdAutoCompleteEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected SdAutoCompleteComboBoxWithActions createEditorComponent() {
        // The editor passes itself as owner, so choosing a popup item ends this edit with that
        // item.
        return new SdAutoCompleteComboBoxWithActions(project, this, "Select item");
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem p) {
        super.setProperty(p);
        ComponentProperty property = p.getProperty();
        List<String> items = SdPropertyOptionsHelper.getStringOptions(property.getOptions(p.getComponent(),
                p.getScreen()), property);
        // Runs after super.setProperty, so the stored item and the completion list always match.
        editorComponent.setAutoCompletionItems(items);
    }
}
