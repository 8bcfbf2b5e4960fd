/*
 * Edits a datasource's view property as an autocomplete field whose suggestions come from the
 * property's options, with inline actions to edit the chosen view or create a new one. The typed
 * text is resolved through getOwnerEntity and getSelectedView, and isEditable decides whether the
 * edit button is enabled, both on every text change and in setProperty. Either action ends editing
 * with a view name as the new value.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.view.ViewEditorListener;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyOptionsHelper;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class SdDsViewEditor extends SdTextFieldEditor<SdAutoCompleteComboBoxWithActions> {

    /**
     * Shared id: EditViewAction registers under it, and createEditorComponent looks up its button
     * by it.
     */
    static String EDIT_ACTION = "editViewAction";

    private Component component;
    /**
     * Names suggested for the current property; setProperty clears and refills the list, and
     * NewViewAction appends each created view.
     */
    List<String> options = new ArrayList<>();
    ActionButton editBtn;


    /**
     * The fresh cell editor serves as this editor's editing listener, and init links the two
     * before the cell editor is handed to the table.
     */
    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor cellEditor = new SdTableCellEditor();
        SdDsViewEditor editor = new SdDsViewEditor(cellEditor, project);
        cellEditor.init(editor);
        return cellEditor;
    }

    private SdDsViewEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected SdAutoCompleteComboBoxWithActions createEditorComponent() {
        SdAutoCompleteComboBoxWithActions editor = new SdAutoCompleteComboBoxWithActions(
                project, this, SdResourceBundle.message("ComboAction.view.description"),
                new EditViewAction(),
                new NewViewAction());

        // Stored so the listener below and setProperty can toggle it; setProperty reads it, so
        // this method must have run first.
        editBtn = editor.getActionButton(EDIT_ACTION);
        // Recomputed on every text change, so typing the name of a system view disables the button
        // at once.
        editor.getField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                editBtn.setEnabled(isEditable(getSelectedView()));
            }
        });

        return editor;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);

        component = propertyItem.getComponent();

        // Cleared first so suggestions from the previously edited property do not carry over.
        options.clear();
        DatasourceViewComponentProperty property =
                (DatasourceViewComponentProperty) propertyItem.getProperty();
        options.addAll(SdPropertyOptionsHelper.getStringOptions(
                property.getOptions(component, propertyItem.getScreen()),
                property));
        editorComponent.setAutoCompletionItems(options);

        editBtn.setEnabled(isEditable(getSelectedView()));
    }

    @Nullable
    final Entity getOwnerEntity() {
        // Only AbstractDataDatasource components own an entity; any other component yields null,
        // which makes getSelectedView null and the edit button disabled.
        if (!(component instanceof AbstractDataDatasource)) {
            return null;
        }
        return ((AbstractDataDatasource) component).getEntityObj(project);
    }

    @Nullable
    final View getSelectedView() {
        Entity entity = getOwnerEntity();
        if (entity == null) {
            return null;
        }

        // The field text is used as the view name as is; null text yields no view.
        String name = editorComponent.getText();
        if (name == null) {
            return null;
        }
        return entity.getView(name);
    }

    /**
     * True only for a non-null, non-system view that has a view config and that StudioProject
     * reports as belonging to this project; a system view yields false even with a config.
     */
    final boolean isEditable(View view) {
        return (view != null)
                && !view.isSystem()
                && view.getViewConfig() != null
                && StudioProject.getInstance(project).viewFromProject(view);
    }

    class EditViewAction extends SFieldWithActions.FieldAction {

        EditViewAction() {
            super(EDIT_ACTION, SdResourceBundle.message("EditViewAction.description"),
                    AllIcons.General.Inline_edit_hovered);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            View view = getSelectedView();
            // Checked again at invocation, so the action does nothing when the current text names
            // no editable view.
            if (!isEditable(view)) {
                return;
            }

            // Publishes an edit request to ViewEditorListener subscribers; their callback ends
            // this cell's editing with the resulting view's name as the value.
            project.getMessageBus().syncPublisher(ViewEditorListener.VIEW_EDITOR_LISTENER)
                    .editView(view, (v, item) -> stopEditing(v.getName()));
        }
    }

    // the field action of the package's NewViewAction, over this editor's entity and options
    class NewViewAction extends com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.NewViewAction {

        NewViewAction() {
            super(SdDsViewEditor.this.project);
        }

        @Override
        protected boolean isInvokeLater() {
            return false;
        }

        @Override
        protected Entity getOwnerEntity() {
            return SdDsViewEditor.this.getOwnerEntity();
        }

        @Override
        protected void afterEditingView(View v) {
            // The new name joins the suggestions, then is committed as the cell value.
            options.add(v.getName());
            stopEditing(v.getName());
        }
    }
}
