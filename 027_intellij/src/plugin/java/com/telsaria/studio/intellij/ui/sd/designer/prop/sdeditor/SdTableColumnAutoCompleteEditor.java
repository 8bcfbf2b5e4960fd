/*
 * Edits a table cell property with entity-attribute auto-completion, reusing the text-field
 * editing flow of SdTextFieldEditor. The completion provider is built once with no data-aware
 * component, and each time a property is loaded it is pointed at the nearest DataAware ancestor of
 * the edited component. Suggestions therefore follow whichever component the table row currently
 * shows.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.intellij.openapi.project.Project;
import com.intellij.util.textCompletion.TextCompletionProvider;

import org.jetbrains.annotations.NotNull;

public class SdTableColumnAutoCompleteEditor extends SdTextFieldEditor<EntityAttributeAutoCompletionField> {

    /**
     * The cell editor is built first because it is the listener the editor's constructor needs,
     * and init then links it back to the editor, so both ends are wired before the table uses it.
     */
    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor tableEditor = new SdTableCellEditor();
        SdTableColumnAutoCompleteEditor editor = new SdTableColumnAutoCompleteEditor(tableEditor,project);
        tableEditor.init(editor);
        return tableEditor;
    }

    private SdTableColumnAutoCompleteEditor(@NotNull SdEditingListener listener,@NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected EntityAttributeAutoCompletionField createEditorComponent() {
        // Runs from the superclass constructor after the project field is set there, so the
        // project passed here is the one given to the constructor.
        EntityAttributeAutoCompletionField field = new EntityAttributeAutoCompletionField(
                project,
                new EntityAttributeTextCompletionProvider(project, new DataAwarePropertyUtils(null, project))//provider is not null but with empty dataAwareComponent
        );
        return field;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);

        TextCompletionProvider completionProvider = editorComponent.getProvider();
        if (!(completionProvider instanceof EntityAttributeTextCompletionProvider)) {
            return;
        }
        // Runs after super.setProperty has loaded the value and text, so each newly edited row
        // rebinds the shared provider to the DataAware container of that row's component.
        DataAware dataAware = ModelHelper.findParentComponent(propertyItem.getComponent(), DataAware.class);

        ((EntityAttributeTextCompletionProvider) completionProvider).setDataAwareComponent(dataAware);
    }
}
