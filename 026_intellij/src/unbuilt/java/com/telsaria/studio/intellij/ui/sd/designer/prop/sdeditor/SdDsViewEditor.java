/*
 * Edits a datasource view property in a table cell through an autocomplete combo with an edit
 * button. The value is either a view name string or, for an inline view, a View object shown as
 * the text Inline View (in descriptor). Choosing a name commits it, and choosing the inline entry
 * opens ScreenViewEditor and commits the resulting View. Replacing an inline view with a name
 * first asks for confirmation. setProperty loads the component, the screen and the name options
 * that getSelectedView and the edit button depend on.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyOptionsHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenViewEditor;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.vaadin.ui.Component;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

public class SdDsViewEditor extends SdTextFieldEditor<SdAutoCompleteComboBoxWithActions> {

    public static final String VIEW_IN_CONFIG = "Shared view in views.xml";
    public static final String INLINE_VIEW = "Inline View in descriptor";

    /**
     * Designer component that owns the property. It is set in setProperty and used to find the
     * owner entity and the existing inline view.
     */
    Component component;
    /**
     * Autocomplete names, rebuilt on every setProperty call.
     */
    List<String> options = new ArrayList<>();
    private ActionButton editBtn;
    @Nullable
    Screen screen;

    /**
     * Wires the editor to a new SdTableCellEditor, which also serves as its editing listener.
     */
    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor sdTableCellEditor = new SdTableCellEditor();
        sdTableCellEditor.init(new SdDsViewEditor(sdTableCellEditor, project));
        return sdTableCellEditor;
    }

    private SdDsViewEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected void initKeyboardActions() {
        // Enter routes the typed text through onSelectView, so the inline entry and the
        // confirmation for replacing an inline view are handled there instead of committing
        // directly.
        editorComponent.registerKeyboardAction(
                e -> onSelectView(editorComponent.getText()),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
        editorComponent.registerKeyboardAction(
                e -> cancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
    }

    final boolean isValueInlineView() {
        // True either when the raw value is the inline marker text or when it already holds a View
        // object, as after committing from the inline view editor.
        return "Inline View (in descriptor)".equals(myValue) || myValue instanceof View;
    }

    final void onSelectView(String viewName) {
        boolean existingInlineView = "Inline View (in descriptor)".equals(viewName);
        boolean isInlineView = isValueInlineView();
        // Picking the inline entry when the value is already inline changes nothing, so editing
        // ends without a commit.
        if (existingInlineView && isInlineView) {
            myListener.stopCellEditingWithoutCommit();
            return;
        }
        if (existingInlineView) {
            // Choosing the inline entry for a non-inline value opens the view editor; the value is
            // committed only if that editor is confirmed.
            showInlineViewEditor(component);
        } else {
            // replacing an inline view with a shared one needs confirmation
            if (isInlineView) {
                if (showDeleteInlineViewDialog()) {
                    stopEditing(viewName);
                }
            } else {
                stopEditing(viewName);
            }
        }
    }

    final boolean showDeleteInlineViewDialog() {
        // Index 0 is the OK button, so this returns true only when the user confirms.
        return 0 == Messages.showOkCancelDialog(
                project,
                SdResourceBundle.message("SdDsViewEditor.deleteInlineViewDescr"),
                SdResourceBundle.message("SdDsViewEditor.deleteInlineView"),
                "OK", "Cancel",
                Messages.getQuestionIcon()
        );
    }

    @Override
    public void stopEditing() {
        // Returns at once after a value was committed, so a second call cannot overwrite it.
        if (isCommitted) {
            return;
        }
        String text = editorComponent.getText();
        // With the marker text, the component's existing View object is committed in place of the
        // string so the inline view is kept. If the component's view object is not a View, the
        // marker text itself is committed.
        if ("Inline View (in descriptor)".equals(text) && (component instanceof NoGuiComponent.HasDatasourceView)) {
            Object viewObject = ((NoGuiComponent.HasDatasourceView) component).getViewObject();
            if ((viewObject instanceof View)) {
                commitValue(viewObject);
                return;
            }
        }
        commitValue(text);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public Object getValue() {
        return super.getValue();
    }

    @Override
    protected SdAutoCompleteComboBoxWithActions createEditorComponent() {
        ViewField viewField = new ViewField();
        // The button is looked up by MyEditViewAction's id, so it refers to the action registered
        // in the ViewField constructor.
        editBtn = viewField.getActionButton(MyEditViewAction.EDIT_VIEW_ACTION_ID);
        viewField.getField().getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(DocumentEvent e) {
                // Each text change re-evaluates whether the edit button applies to the typed view
                // name; this is skipped when no button was found for that id.
                if (editBtn != null) {
                    updateEditBtnEnabled();
                }
            }
        });
        return viewField;
    }

    final void updateEditBtnEnabled() {
        AnAction myEditAction = editBtn.getAction();
        if (myEditAction instanceof MyEditViewAction) {
            editBtn.setEnabled(((MyEditViewAction) myEditAction).isEditable(project, getSelectedView()));
        }
    }

    @Override
    protected String getTextValue() {
        // An inline View value has no name to display, so the marker text is shown instead.
        if (myValue instanceof View) {
            return "Inline View (in descriptor)";
        }
        return super.getTextValue();
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        this.component = propertyItem.getComponent();
        this.screen = propertyItem.getScreen();
        options.clear();
        // The cast assumes this editor is only attached to DatasourceViewComponentProperty items.
        DatasourceViewComponentProperty property = (DatasourceViewComponentProperty) propertyItem.getProperty();
        // Options are computed for the current component and screen and set as autocomplete items,
        // and then the button state is refreshed for the new value.
        options.addAll(SdPropertyOptionsHelper.getStringOptions(property.getOptions(component, propertyItem.getScreen()), property));
        editorComponent.setAutoCompletionItems(options);
        updateEditBtnEnabled();
    }

    final @Nullable Entity getOwnerEntity() {
        // Only datasource components carry an entity; for any other component there is no owner,
        // and getSelectedView returns null for named views.
        if (!(component instanceof AbstractDataDatasource)) {
            return null;
        }
        AbstractDataDatasource dsComponent = ((AbstractDataDatasource) component);
        return dsComponent.getEntityObj(project);
    }

    final @Nullable View getSelectedView() {
        // An inline value is returned directly. Otherwise the typed text is resolved as a view
        // name on the owner entity, for example text customerView looks up
        // entity.getView("customerView").
        if (myValue instanceof View) {
            return (View) myValue;
        }
        Entity entity = getOwnerEntity();
        if (entity == null) {
            return null;
        }
        String viewName = editorComponent.getText();
        if (viewName == null) {
            return null;
        }
        return entity.getView(viewName);
    }

    final void showInlineViewEditor(Component component) {
        // Both types are required: the first supplies the entity and the second the current view
        // object.
        if (!(component instanceof AbstractDataDatasource) || !(component instanceof NoGuiComponent.HasDatasourceView)) {
            throw new IllegalArgumentException("Incorrect component type: " + (component == null ? null : component.getClass()));
        }
        AbstractDataDatasource dsComponent = ((AbstractDataDatasource) component);
        Object viewObject = ((NoGuiComponent.HasDatasourceView) component).getViewObject();
        // Only a ViewPsi is passed on as the existing view; any other view object is replaced by
        // null.
        ViewPsi existingView = viewObject instanceof ViewPsi ? (ViewPsi) viewObject : null;
        ViewPsi view = CubaViews.createView(project, dsComponent.getEntity(), existingView);
        ScreenViewEditor viewEditor = new ScreenViewEditor(project, view, false, true);
        // Only a confirmed dialog commits the edited View object as the cell value.
        if (viewEditor.showAndGet()) {
            stopEditing(view);
        }
    }

    /**
     * Combo field that registers the edit action, so the editor can later find its button by id.
     */
    final class ViewField extends SdAutoCompleteComboBoxWithActions {

        ViewField() {
            registerAction(new MyEditViewAction(SdDsViewEditor.this));
        }

        @Override
        public boolean isResizable() {
            return true;
        }

        @Override
        protected void onFocused(boolean focused) {}
    }
}
