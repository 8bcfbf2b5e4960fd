/*
 * Edits the list of actions attached to a screen component in a window with a table of rows and a
 * property form for each row. editProperty opens the window and calls editActions, which builds a
 * fresh container with one property per action attribute and loads each ActionValue into a row
 * through setValue and readAction. createPropertiesForm binds its fields to the given row item.
 * commit runs commitFields, turns the rows back into an ActionsValue through buildValue and
 * writeItem, writes it into the target field and closes the window. Each row keeps its source
 * ActionValue in the _ITEM_ property, and writeItem updates that object in place.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.IconSelectAction;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActionsEditor extends PropertyValueEditorWithSplit {
    private CodeNavigator codeNavigator;
    /**
     * When non-null, the id field becomes a PropertyField whose popup lists these names; when null
     * it is a plain text field.
     */
    private String[] standardActions;
    /**
     * Receives the built ActionsValue on commit and is set by editProperty; when it is null,
     * commit still builds the value but writes it nowhere.
     */
    private Field field;
    /**
     * Property ids whose form fields are hidden in createPropertiesForm; the table columns are not
     * affected.
     */
    private List<String> disabledColumns = new ArrayList<>();
    private LocMessageEditor messageEditor;
    /**
     * Kept only for the PopupButton check in commitFields.
     */
    private Component component;

    public ActionsEditor(App app,
                         LocMessageEditor messageEditor) {
        super(app, "Actions");
        this.messageEditor = messageEditor;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);

        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        Field idField;
        // Without standard action names a free text field is used; otherwise a PropertyField gets
        // a picker popup filled from setStandardActions.
        if (standardActions == null) {
            idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        } else {
            idField = fieldGroup.buildAndBind("id", "id", PropertyField.class);
            initActionIdField((PropertyField) idField);
        }
        container.addField(idField);

        NavigateTextField invokeField = fieldGroup.buildAndBind("invoke", "invoke", NavigateTextField.class);
        // idField is passed so that navigation can derive a handler name from the action id when
        // invoke is empty.
        initMethodField(invokeField, idField);
        container.addField(invokeField);

        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        container.addField(captionField);

        LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField, messageEditor);
        container.addField(descriptionField);

        ComboBox openTypeField = fieldGroup.buildAndBind("openType", "openType", ComboBox.class);
        // Each OpenType is shown by its toString. Null selection lets a row have no open type,
        // which matches the container default of null.
        openTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        openTypeField.setNullSelectionAllowed(true);
        container.addField(openTypeField);

        LocalizableTextField iconField = fieldGroup.buildAndBind("icon", "icon", LocalizableTextField.class);
        initScreenLocalizableField(iconField, messageEditor);
        Map<FontIcon, LocalizableTextField.Action> map = new HashMap<>();
        // The ellipsis button opens an icon chooser for the screen's module that fills iconField.
        map.put(FontAwesome.ELLIPSIS_H, new IconSelectAction(app, screen.getModule(), iconField));
        iconField.addExtraAction(map);
        container.addField(iconField);

        container.addField(fieldGroup.buildAndBind("shortcut", "shortcut", TextField.class));
        container.addField(fieldGroup.buildAndBind("enable", "enable", CheckBox.class));
        container.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));
        container.addField(fieldGroup.buildAndBind("trackSelection", "trackSelection", CheckBox.class));

        // The id gets focus when it is still blank, since buildValue drops rows without an id.
        if (StringUtils.isBlank((String) idField.getValue())) {
            idField.focus();
        }

        // Hides each bound field whose property id was listed through setDisabledColumns; getField
        // returns null for properties the form does not bind, such as _ITEM_.
        for (Object itemId: item.getItemPropertyIds()) {
            if (disabledColumns.contains(itemId)) {
                Field field = fieldGroup.getField(itemId);
                if (field != null) {
                    container.setVisibleField(field, false);
                }
            }
        }

        return form;
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    public void setStandardActions(String[] standardActions) {
        this.standardActions = standardActions;
    }

    /**
     * A null array clears the list; otherwise the names are copied, so later changes to the
     * caller's array have no effect.
     */
    public void setDisabledColumns(String[] disabledColumns) {
        if (disabledColumns != null)
        this.disabledColumns = new ArrayList<>(Arrays.asList(disabledColumns));
        else
            this.disabledColumns.clear();
    }

    @Override
    public void setComponent(Component component) {
        this.component = component;
    }

    public void editActions(ActionsValue actions) {
        // A new container on each call discards rows from any earlier edit. The property types and
        // defaults below are what readAction fills and writeItem reads back.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container.addContainerProperty("_ITEM_", ActionValue.class, null);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("invoke", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("openType", Screen.OpenType.class, null);
        container.addContainerProperty("icon", String.class, "");
        container.addContainerProperty("shortcut", String.class, "");
        // These defaults mirror readAction: enable and visible default to true, trackSelection to
        // false.
        container.addContainerProperty("enable", Boolean.class, true);
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("trackSelection", Boolean.class, false);

        // Of the container properties only id is shown in the table; the other attributes are
        // edited in the form.
        table.setVisibleColumns(new Object[]{"_ACTIONS_", "id"});
        table.setColumnHeaders(new String[]{"", "id"});
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("id", 190);

        setValue(actions);

        // Selecting the first row opens its form at once; an empty list leaves nothing selected.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        // Set only after the rows are loaded; editProperty clears it first.
        editorInitialized = true;
    }

    /**
     * Item ids are consecutive ints from 0 in child order. Children that are not ActionValue are
     * skipped and use no id. A null value leaves the table empty and ancestorValue unchanged.
     */
    private void setValue(ActionsValue value) {
        container.removeAllItems();
        if (value != null) {
            // Kept so that buildValue can attach the same ancestor model to the rebuilt value.
            ancestorValue = value.getAncestorModel();
            int nextItemId = 0;
            for (ValueModel model : value.getChildren()) {
                if (model instanceof ActionValue) {
                    ActionValue action = (ActionValue) model;
                    nextItemId = readAction(nextItemId, action);
                }
            }
        }
    }

    /**
     * Copies one action into a new row with item id nextItemId and returns the id for the next
     * row. Missing string attributes become empty strings.
     */
    private int readAction(int nextItemId, ActionValue action) {
        Item item = container.addItem(nextItemId);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), action);
        FormHelper.setPropertyValue(item.getItemProperty("id"), action.getId());
        FormHelper.setPropertyValue(item.getItemProperty("invoke"), Strings.nullToEmpty((String) action.getPropertyValue("invoke")));
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) action.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("description"), Strings.nullToEmpty((String) action.getPropertyValue("description")));

        String openTypeValue = (String) action.getPropertyValue("openType");
        // openType is stored as the enum returned by Screen.OpenType.fromId, so the combo box
        // works with enum values rather than raw strings.
        item.getItemProperty("openType").setValue(Screen.OpenType.fromId(openTypeValue));

        FormHelper.setPropertyValue(item.getItemProperty("icon"), Strings.nullToEmpty((String) action.getPropertyValue("icon")));
        FormHelper.setPropertyValue(item.getItemProperty("shortcut"), Strings.nullToEmpty((String) action.getPropertyValue("shortcut")));

        // A missing or empty attribute means true. Otherwise Boolean.valueOf applies, so "false"
        // gives false, "TRUE" gives true and other text such as "yes" gives false.
        String enable = Strings.emptyToNull((String) action.getPropertyValue("enable"));
        FormHelper.setPropertyValue(item.getItemProperty("enable"), enable == null || Boolean.valueOf(enable));
        String visible = Strings.emptyToNull((String) action.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"), visible == null || Boolean.valueOf(visible));
        // Boolean.valueOf(null) is false, so a missing trackSelection reads as false.
        String trackSelection = Strings.emptyToNull((String) action.getPropertyValue("trackSelection"));
        FormHelper.setPropertyValue(item.getItemProperty("trackSelection"), Boolean.valueOf(trackSelection));

        nextItemId++;
        return nextItemId;
    }

    @Override
    protected void commit() {
        // If commitFields fails, the window stays open and nothing is written.
        if (!commitFields()) {
            return;
        }
        ActionsValue value = buildValue();
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }
        close();
    }

    @Override
    protected boolean commitFields() {
        if (!super.commitFields()) return false;

        // When the component is a PopupButton that already has a popup component, commit is
        // refused with a notification.
        if (component instanceof PopupButton && ((PopupButton) component).getPopupComponent() != null) {
            app.showWrapNotification("Can't set actions as PopupButton has popup component defined");
            return false;
        }
        return true;
    }

    /**
     * Rows are emitted in container order, and rows with a null or empty id are dropped: three
     * rows with ids "save", "" and "close" give two children.
     */
    protected ActionsValue buildValue() {
        ActionsValue result = new ActionsValue();
        result.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);

            String id = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(id)) {
                result.getChildren().add(writeItem(item));
            }
        }

        return result;
    }

    @Override
    protected ActionValue writeItem(Item item) {
        // Updates the ActionValue stored in the row rather than creating a new one.
        ActionValue value = (ActionValue) item.getItemProperty("_ITEM_").getValue();

        // id is set directly, without the default argument used for the other properties.
        value.setPropertyValue("id", item.getItemProperty("id").getValue());

        writeProperty("caption", item, value, null);
        writeProperty("description", item, value, null);
        writeProperty("openType", item, value, null);
        writeProperty("icon", item, value, null);
        writeProperty("invoke", item, value, null);
        writeProperty("shortcut", item, value, null);
        // The third argument of writeProperty matches the container default for each property.
        writeProperty("enable", item, value, true);
        writeProperty("visible", item, value, true);
        writeProperty("trackSelection", item, value, false);

        return value;
    }

    /**
     * Order matters: the target field and the cleared flag are set before editActions loads rows,
     * and editorInitialized becomes true only at the end of editActions. A null value opens an
     * empty table.
     */
    @Override
    public void editProperty(Object value, Field field) {
        editorInitialized = false;
        this.field = field;
        properties.clear();
        app.addWindow(this);
        table.focus();

        editActions((ActionsValue) value);
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    private void initActionIdField(PropertyField idField) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);

        // count is the number of standard names; zero disables the picker and shows the
        // actionsNotFound message.
        int count = 0;
        if (standardActions != null) {
            for (String action : standardActions) {
                listSelect.addItem(action);
                count++;
            }
        }

        initListSelect(idField, idField.getPopupButton(), listSelect, count, msg.get("actionsNotFound"));
    }

    private void initMethodField(NavigateTextField invokeField, Field idField) {
        invokeField.setCodeNavigator(codeNavigator);
        invokeField.setAction(new NavigateTextField.NavigateAction() {
            @Override
            public CodeNavigator.Context navigate(String currentValue) {
                String methodName = currentValue;
                String actionIdValue = (String) idField.getValue();

                // When invoke is empty, the handler name is derived from the action id and written
                // back into the field. With neither set, navigation stops with a notification and
                // returns null.
                if (Strings.isNullOrEmpty(methodName)) {
                    if (Strings.isNullOrEmpty(actionIdValue)) {
                        app.showWrapNotification(msg.get("ActionsEditor.idNeeded"));
                        return null;
                    }
                    // derive the handler name from the action id, e.g. "create" -> "onCreate"
                    String processedActionId = Studio.convertToJavaIdentifier(actionIdValue);
                    // LOWER_CAMEL to UPPER_CAMEL capitalizes the first letter, so the identifier
                    // saveAndClose gives onSaveAndClose.
                    methodName = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, processedActionId);
                    invokeField.setValue(methodName);
                }
                // commit writes all rows into the target field and closes the editor before
                // navigation. If commitFields fails it returns early, and the context below is
                // still returned.
                commit();

                // Describes a method named methodName, with the create flag set, that takes one
                // Component parameter named source.
                return new CodeNavigator.Context()
                        .setMethod(true)
                        .setName(methodName)
                        .addSignature("com.telsaria.cuba.gui.components.Component")
                        .setCreate(true)
                        .setParamNames(new String[]{"source"});
            }
        });
    }

    @Override
    protected Item addNewItem() {
        // Each new row gets its own empty ActionValue in _ITEM_, since writeItem casts that
        // property and writes into it.
        Item item = super.addNewItem();
        ActionValue value = new ActionValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }
}
