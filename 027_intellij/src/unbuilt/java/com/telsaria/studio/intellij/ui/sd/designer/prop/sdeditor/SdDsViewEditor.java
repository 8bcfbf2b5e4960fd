/*
 * Edits the view property of a data-source component in a screen designer table cell, using an
 * auto-complete combo box with edit-view and new-view buttons. setProperty loads the component,
 * screen and view names from the property item. The stored value is either a view name or a View
 * object for an inline view. A View object is shown as the marker text "Inline View (in
 * descriptor)". Picking that marker opens the inline view editor, and picking a name while an
 * inline view is stored first asks to delete it. The edit and new actions publish requests on the
 * project message bus, and their callbacks finish editing with the resulting view name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.view.ViewEditorListener;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyOptionsHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenViewEditor;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions.FieldAction;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.TextAccessor;
import com.vaadin.ui.Component;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;

public class SdDsViewEditor extends SdTextFieldEditor<SdAutoCompleteComboBoxWithActions> {

    /**
     * Labels offered in the new-view popup; createViewAction compares the chosen label against
     * these constants.
     */
    public static final String VIEW_IN_CONFIG = "Shared view in views.xml";
    public static final String INLINE_VIEW = "Inline View in descriptor";

    /**
     * Designer component whose view is being edited, replaced on each setProperty. It supplies the
     * owner entity and the current view object.
     */
    Component component;
    /**
     * Auto-completion names, refilled on every setProperty; afterEditingView appends the name of a
     * newly created view.
     */
    List<String> options = new ArrayList<>();
    /**
     * Found by action id in createEditorComponent and toggled by updateEditBtnEnabled.
     */
    private ActionButton editBtn;

    /**
     * May be null; the new-view popup is offered only when it is set.
     */
    @Nullable
    Screen screen;

    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor editor = new SdTableCellEditor();
        editor.init(new SdDsViewEditor(editor, project));
        return editor;
    }

    private SdDsViewEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected void initKeyboardActions() {
        // Enter goes through onSelectView rather than straight to stopEditing, so the inline-view
        // cases get their dialogs.
        editorComponent.registerKeyboardAction(e -> onSelectView(((TextAccessor) editorComponent).getText()), KeyStroke.getKeyStroke
                (KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        editorComponent.registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke
                (KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * The marker text and a View object both count as an inline view.
     */
    final boolean isValueInlineView() {
        return "Inline View (in descriptor)".equals(myValue) || myValue instanceof View;
    }

    final void onSelectView(String viewItem) {
        boolean newViewSelected = "Inline View (in descriptor)".equals(viewItem);
        boolean inlineViewOpened = isValueInlineView();
        // Choosing the marker while an inline view is already stored changes nothing, so editing
        // stops without a commit.
        if (newViewSelected && inlineViewOpened) {
            myListener.stopCellEditingWithoutCommit();
            return;
        }
        // Choosing the marker opens the inline editor, which commits only when confirmed.
        // Replacing a stored inline view with a name needs the delete confirmation, and declining
        // leaves editing open.
        if (newViewSelected)
            showInlineViewEditor(component);
        else {
            if (inlineViewOpened) {
                if (showDeleteInlineViewDialog())
                    stopEditing(viewItem);
            } else
                stopEditing(viewItem);
        }
    }

    final boolean showDeleteInlineViewDialog() {
        // True only when the user confirms the delete dialog.
        return StudioDialogManager.buildConfirmDialog(project)
                .setCustomTitle(SdResourceBundle.message("SdDsViewEditor.deleteInlineView"))
                .setText(SdResourceBundle.message("SdDsViewEditor.deleteInlineViewDescr")).build().showAndGet();
    }

    @Override
    public void stopEditing() {
        // An edit already committed, for example by a dialog callback, is not committed again.
        if (isCommitted) return;

        String text = ((TextAccessor) editorComponent).getText();

        // When the field shows the marker and the component holds a View object, that object is
        // committed instead of the marker text, which keeps the inline view. Otherwise the raw
        // text is committed.
        if ("Inline View (in descriptor)".equals(text) && component instanceof NoGuiComponent.HasDatasourceView) {
            Object viewObject = ((NoGuiComponent.HasDatasourceView) component).getViewObject();
            if (viewObject instanceof View) {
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
        SdAutoCompleteComboBoxWithActions field = new ViewField(this);
        // The document listener re-evaluates the edit button on every text change, so it follows
        // what the user types.
        editBtn = field.getActionButton(MyEditViewAction.EDIT_VIEW_ACTION_ID);
        field.getField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                updateEditBtnEnabled();
            }
        });
        return field;
    }

    final void updateEditBtnEnabled() {
        // Only a MyEditViewAction updates the enabled state; any other action leaves the button as
        // it is.
        AnAction action = editBtn.getAction();
        if (action instanceof MyEditViewAction)
            editBtn.setEnabled(((MyEditViewAction) action).isEditable(project, getSelectedView()));
    }

    @Override
    protected String getTextValue() {
        // A View value is shown as the marker text, so onSelectView and stopEditing recognise it
        // again.
        if (myValue instanceof View)
            return "Inline View (in descriptor)";
        return super.getTextValue();
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        component = propertyItem.getComponent();
        screen = propertyItem.getScreen();
        // Cleared first so that names from a previously edited property do not carry over. The
        // property's options are turned into strings by the helper before being given to the
        // field.
        options.clear();
        DatasourceViewComponentProperty property = (DatasourceViewComponentProperty) propertyItem.getProperty();
        options.addAll(SdPropertyOptionsHelper.getStringOptions(property.getOptions(component, propertyItem.getScreen()),
                property));
        editorComponent.setAutoCompletionItems(options);
        // Refreshes the edit button for the newly loaded value.
        updateEditBtnEnabled();
    }

    @Nullable
    final Entity getOwnerEntity() {
        // Returns null when the component is not an AbstractDataDatasource, which makes the view
        // lookups and view creation do nothing.
        if (!(component instanceof AbstractDataDatasource))
            return null;
        return ((AbstractDataDatasource) component).getEntityObj(project);
    }

    @Nullable
    final View getSelectedView() {
        // A stored View object wins. Otherwise the field text is looked up as a view name on the
        // owner entity, giving null when there is no entity or no text.
        if (myValue instanceof View)
            return (View) myValue;

        Entity entity = getOwnerEntity();
        if (entity == null)
            return null;

        String selectedViewName = editorComponent.getText();
        if (selectedViewName == null)
            return null;

        return entity.getView(selectedViewName);
    }

    final void showInlineViewEditor(Component component) {
        // The component must be both types; otherwise this throws IllegalArgumentException naming
        // its class, or null.
        if (!(component instanceof AbstractDataDatasource) || !(component instanceof NoGuiComponent.HasDatasourceView))
            throw new IllegalArgumentException("Incorrect component type: " + (component == null ? null : component.getClass()));

        Object viewObject = ((NoGuiComponent.HasDatasourceView) component).getViewObject();
        // An existing ViewPsi is handed to createView; any other view object passes null.
        ViewPsi viewPsi = CubaViews.createView(project, ((AbstractDataDatasource) component).getEntity(), viewObject instanceof ViewPsi ? (ViewPsi) viewObject : null);
        ScreenViewEditor screenViewEditor = new ScreenViewEditor(project, viewPsi, false, true);

        // The ViewPsi is committed only when the dialog closes with OK, and cancelling leaves
        // editing open.
        if (screenViewEditor.showAndGet()) {
            stopEditing(viewPsi);
        }
    }

    static class MyEditViewAction extends FieldAction {
        /**
         * Id that createEditorComponent uses to find this action's button.
         */
        public static final String EDIT_VIEW_ACTION_ID = "editViewAction";
        final SdDsViewEditor editor;

        MyEditViewAction(SdDsViewEditor editor) {
            super(EDIT_VIEW_ACTION_ID, SdResourceBundle.message("EditViewAction.description"), AllIcons.General.Inline_edit_hovered);
            this.editor = editor;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            View view = editor.getSelectedView();
            // Returns without doing anything for a null, system or otherwise non-editable view.
            if (!isEditable(editor.project, view))
                return;

            // An inline view reopens the inline editor. Any other view is sent to the message bus,
            // and the callback commits the edited view's name.
            if (editor.isValueInlineView())
                editor.showInlineViewEditor(editor.component);
            else
                editor.project.getMessageBus().syncPublisher(ViewEditorListener.VIEW_EDITOR_LISTENER).editView(view, view1 -> editor.stopEditing(view1.getName()));
        }


        /**
         * Without a view config, only a ViewPsi whose XML tag exists and is non-physical
         * (in-memory PSI) counts as editable. Views with a config are editable when StudioProject
         * reports them as coming from the project.
         */
        public boolean isEditable(Project project, View view) {
            if (view == null || view.isSystem())
                return false;

            if (view.getViewConfig() == null) {
                if (view instanceof ViewPsi) {
                    XmlTag xmlTag = ((ViewPsi) view).getConfigItem().getXmlTag();
                    return xmlTag != null && !xmlTag.isPhysical();
                }
                return false;
            }

            return StudioProject.getInstance(project).viewFromProject(view);
        }
    }

    static class MyNewViewAction extends FieldAction {

        final SdDsViewEditor editor;

        public MyNewViewAction(SdDsViewEditor editor) {
            super("newViewAction", SdResourceBundle.message("NewViewAction.description"), AllIcons.General.InlineAddHover);
            this.editor = editor;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // With no owner entity there is nothing to create a view for.
            Entity ownerEntity = getOwnerEntity();
            if (ownerEntity == null)
                return;
            // The shared-or-inline choice is offered only when a screen is set, platform_7_2_plus
            // holds for the project and the screen type reports isNew. Otherwise a shared view is
            // created directly.
            if (editor.screen != null && PlatformVersion.platform_7_2_plus(editor.project) && editor.screen.getType().isNew()) {
                /* For new UI capability screens it is possible to select: Shared in views.xml or Inline View in descriptor*/
                JBPopupFactory popupFactory = JBPopupFactory.getInstance();
                JBPopup popup = popupFactory.createPopupChooserBuilder(Arrays.asList(VIEW_IN_CONFIG, INLINE_VIEW))
                        .setTitle(SdResourceBundle.message("NewViewAction.description"))
                        .setItemChosenCallback(chosen -> createViewAction(ownerEntity, chosen))
                        .createPopup();
                popup.showInBestPositionFor(e.getDataContext());
            } else {
                createSharedViewAction(ownerEntity);
            }
        }


        /**
         * Choosing a shared view while an inline view is stored requires the delete confirmation
         * first. Labels matching neither constant are ignored.
         */
        public void createViewAction(Entity ownerEntity, String chosen) {
            if (VIEW_IN_CONFIG.equals(chosen)) {
                if (editor.isValueInlineView()) {
                    if (editor.showDeleteInlineViewDialog())
                        createSharedViewAction(ownerEntity);
                } else
                    createSharedViewAction(ownerEntity);
            } else if (INLINE_VIEW.equals(chosen)) {
                editor.showInlineViewEditor(editor.component);
            }
        }

        private void createSharedViewAction(Entity ownerEntity) {
            // Publishes a create request whose callback, afterEditingView, receives the new view.
            editor.project.getMessageBus().syncPublisher(ViewEditorListener.VIEW_EDITOR_LISTENER).createView(ownerEntity, this::afterEditingView, true);

        }

        protected Entity getOwnerEntity() {
            return editor.getOwnerEntity();
        }

        /**
         * The new name is added to the options and then committed as the value.
         */
        protected void afterEditingView(View view) {
            String viewName = view.getName();

            editor.options.add(viewName);
            editor.stopEditing(viewName);
        }

    }

    /**
     * Combo field wired with the edit and new actions, and popup choices are routed to
     * onSelectView.
     */
    static class ViewField extends SdAutoCompleteComboBoxWithActions {

        final SdDsViewEditor editor;

        public ViewField(SdDsViewEditor editor) {
            super(editor.project, editor, SdResourceBundle.message("ComboAction.view.description"),
                    new MyEditViewAction(editor), new MyNewViewAction(editor));
            this.editor = editor;
        }


        @Override
        protected void popupItemChosenCallback(String value) {
            // Choices are ignored while owner is null.
            if (owner != null)
                editor.onSelectView(value);
        }

    }

}
