/*
 * Edits the ordered list of actions of a screen component as table rows, with a form for the row
 * that is selected. editProperty opens the window and editActions builds the IndexedOrderContainer
 * columns, then turns each ActionValue child into a row whose ids are 0, 1, 2 and so on. The form
 * built by createPropertiesForm binds to the same row properties. commit checks the fields,
 * rebuilds an ActionsValue from the rows, writes it into the bound property field and closes the
 * window. Each row keeps its source ActionValue in the _ITEM_ column, which writeItem updates in
 * place. The ancestor model read in setValue is carried back into the result.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationContext;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.MethodField;
import com.telsaria.studio.ui.common.NavigateAction;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.IconSelectAction;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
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

    private NavigationListener codeNavigator;
    /**
     * When set, the id field becomes a picker over these names instead of plain text.
     */
    private String[] standardActions;
    private Field field;
    /**
     * Names of row properties whose form fields are hidden; setDisabledColumns always replaces
     * this with a fresh mutable list or clears it.
     */
    private List<String> disabledColumns = new ArrayList<>();
    private LocMessageEditor messageEditor;
    private Component component;

    public ActionsEditor(App app, LocMessageEditor messageEditor) {
        super(app, "Actions");
        this.messageEditor = messageEditor;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        final Field idField;
        // Without standard actions the id is free text; otherwise PropertyField gives it a popup
        // list of standard action names.
        if (standardActions == null) {
            idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        } else {
            idField = fieldGroup.buildAndBind("id", "id", PropertyField.class);
            initActionIdField((PropertyField) idField);
        }
        container.addField(idField);

        MethodField methodField = fieldGroup.buildAndBind("invoke", "invoke", MethodField.class);
        initMethodField(methodField, idField);
        container.addField(methodField);

        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        container.addField(captionField);

        LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField, messageEditor);
        container.addField(descriptionField);

        ComboBox openTypeField = fieldGroup.buildAndBind("openType", "openType", ComboBox.class);
        openTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        openTypeField.setNullSelectionAllowed(true);
        container.addField(openTypeField);

        LocalizableTextField iconField = fieldGroup.buildAndBind("icon", "icon", LocalizableTextField.class);
        initScreenLocalizableField(iconField, messageEditor);
        Map actionsMap = new HashMap<>();
        // The ellipsis button beside the icon field opens an IconSelectAction for the screen's
        // module, which writes its result into iconField.
        actionsMap.put(FontAwesome.ELLIPSIS_H, new IconSelectAction(app, screen.getModule(), iconField));
        iconField.setActions(actionsMap);
        container.addField(iconField);

        container.addField(fieldGroup.buildAndBind("shortcut", "shortcut", TextField.class));
        container.addField(fieldGroup.buildAndBind("enable", "enable", CheckBox.class));
        container.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));
        container.addField(fieldGroup.buildAndBind("trackSelection", "trackSelection", CheckBox.class));

        String value = (String) idField.getValue();
        // A row with no id yet gets focus on the id field so the user types it first; buildValue
        // drops rows whose id stays empty.
        if (StringUtils.isBlank(value)) idField.focus();

        // Fields for disabled columns are still built and bound but hidden, so their values pass
        // through unchanged.
        for (Object propertyId : item.getItemPropertyIds()) {
            if (disabledColumns.contains(propertyId)) {
                Field field = fieldGroup.getField(propertyId);
                if (field != null) {
                    container.setVisibleField(field, false);
                }
            }
        }

        return form;
    }

    public void setCodeNavigator(NavigationListener codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    public void setStandardActions(String[] standardActions) {
        this.standardActions = standardActions;
    }

    public void setDisabledColumns(String[] disabledColumns) {
        // A null array clears the list instead of replacing it.
        if (disabledColumns != null)
            this.disabledColumns = new ArrayList<>(Arrays.asList(disabledColumns));
        else
            this.disabledColumns.clear();
    }

    @Override
    public void setComponent(Component component) {
        this.component = component;
    }

    public void editActions(ActionsValue actionsValue) {
        // A fresh container each time, so nothing from a previous edit session remains.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // Hidden column holding the ActionValue each row was read from or created with; writeItem
        // casts it back.
        container.addContainerProperty("_ITEM_", ActionValue.class, null);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("invoke", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("openType", Screen.OpenType.class, null);
        container.addContainerProperty("icon", String.class, "");
        container.addContainerProperty("shortcut", String.class, "");
        container.addContainerProperty("enable", Boolean.class, true);
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("trackSelection", Boolean.class, false);

        // Only the actions column and the id appear in the table; the other properties are edited
        // through the form.
        table.setVisibleColumns(new Object[]{"_ACTIONS_", "id"});
        table.setColumnHeaders(new String[]{"", "id"});
        table.setColumnWidth(ACTIONS, 70);
        table.setColumnWidth("id", 190);

        setValue(actionsValue);

        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        // Set last, once rows and selection exist; editProperty clears it before loading.
        editorInitialized = true;
    }

    private void setValue(ActionsValue value) {
        container.removeAllItems();

        if (value != null) {
            ancestorValue = value.getAncestorModel();
            int index = 0;

            for (ValueModel child : value.getChildren()) {
                if (child instanceof ActionValue) {
                    // Non-action children are skipped and do not use up an index, so row ids stay
                    // dense: 0, 1, 2 and so on.
                    index = readAction(index, (ActionValue) child);
                }
            }
        }
    }

    private int readAction(int index, ActionValue action) {
        Item item = container.addItem(index);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), action);
        FormHelper.setPropertyValue(item.getItemProperty("id"), action.getId());
        FormHelper.setPropertyValue(item.getItemProperty("invoke"), Strings.nullToEmpty((String) action.getPropertyValue("invoke")));
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) action.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("description"), Strings.nullToEmpty((String) action.getPropertyValue("description")));
        String propertyValue = (String) action.getPropertyValue("openType");
        Screen.OpenType openType = Screen.OpenType.fromId(propertyValue);
        // Unlike the other properties this is set directly, without FormHelper.
        item.getItemProperty("openType").setValue(openType);
        FormHelper.setPropertyValue(item.getItemProperty("icon"), Strings.nullToEmpty((String) action.getPropertyValue("icon")));
        FormHelper.setPropertyValue(item.getItemProperty("shortcut"), Strings.nullToEmpty((String) action.getPropertyValue("shortcut")));

        // enable and visible default to true when the attribute is missing or empty.
        // Boolean.valueOf accepts only "true", ignoring case, so "" gives true and "FALSE" gives
        // false.
        String enable = Strings.emptyToNull((String) action.getPropertyValue("enable"));
        FormHelper.setPropertyValue(item.getItemProperty("enable"), enable == null || Boolean.valueOf(enable));
        String visible = Strings.emptyToNull((String) action.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"), visible == null || Boolean.valueOf(visible));
        String trackSelection = Strings.emptyToNull((String) action.getPropertyValue("trackSelection"));
        // trackSelection defaults to false, since Boolean.valueOf(null) is false.
        FormHelper.setPropertyValue(item.getItemProperty("trackSelection"), Boolean.valueOf(trackSelection));

        index++;
        return index;
    }

    @Override
    protected void commit() {
        // Stops here, leaving the window open, when any field fails to commit.
        if (!commitFields()) return;
        ActionsValue value = buildValue();
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }
        close();
    }

    @Override
    protected boolean commitFields() {
        if (!super.commitFields()) return false;
        // Actions are refused for a PopupButton that already has a popup component; a warning is
        // shown and the window stays open.
        if (component instanceof PopupButton
                && ((PopupButton) component).getPopupComponent() != null) {
            app.showWarning("Can't set actions as PopupButton has popup component defined");
            return false;
        }
        return true;
    }

    protected ActionsValue buildValue() {
        ActionsValue value = new ActionsValue();
        value.setAncestorModel(ancestorValue);

        // Output order follows the container's item order, so drag-and-drop reordering carries
        // into the saved value.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String name = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(name)) {
                ActionValue actionValue = writeItem(item);
                value.getChildren().add(actionValue);
            }
        }
        return value;
    }

    @Override
    protected ActionValue writeItem(Item item) {
        // Updates the stored ActionValue in place rather than building a new one. Properties not
        // written below keep the values they already had.
        ActionValue actionValue = (ActionValue) item.getItemProperty("_ITEM_").getValue();

        actionValue.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("caption", item, actionValue, null);
        writeProperty("description", item, actionValue, null);
        writeProperty("openType", item, actionValue, null);
        writeProperty("icon", item, actionValue, null);
        writeProperty("invoke", item, actionValue, null);
        writeProperty("shortcut", item, actionValue, null);
        // The last argument is true for enable and visible and false for trackSelection, matching
        // the defaults readAction applies, and null for the text properties.
        writeProperty("enable", item, actionValue, true);
        writeProperty("visible", item, actionValue, true);
        writeProperty("trackSelection", item, actionValue, false);
        return actionValue;
    }

    @Override
    public void editProperty(Object value, Field field) {
        // Marked uninitialized while the window is opened and the rows are loaded; editActions
        // sets it back to true.
        editorInitialized = false;
        this.field = field;

        properties.clear();

        app.addWindow(this);

        table.focus();

        ActionsValue actionsValue = (ActionsValue) value;
        editActions(actionsValue);
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    private void initActionIdField(PropertyField idField) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);

        // The count of standard actions is passed to initListSelect together with the
        // "actionsNotFound" message.
        int itemsNumber = 0;
        if (standardActions != null) {
            for (String standardAction : standardActions) {
                listSelect.addItem(standardAction);
                itemsNumber++;
            }
        }

        initListSelect(idField, idField.getPopupButton(), listSelect, itemsNumber, msg.getMessage("actionsNotFound"));
    }

    private void initMethodField(MethodField methodField, final Field idField) {
        methodField.setCodeNavigator(codeNavigator);
        methodField.setAction(new NavigateAction() {
            @Override
            public NavigationContext navigate(String value) {
                // With no method typed, one is derived from the action id: whatever
                // AppDirectories.toCamelCase returns is converted to upper camel and prefixed with
                // "on", so a result of "editItem" becomes "onEditItem". Without an id a warning is
                // shown and null is returned.
                String selectedMethod = value;
                String actionId = (String) idField.getValue();
                if (Strings.isNullOrEmpty(selectedMethod)) {
                    if (Strings.isNullOrEmpty(actionId)) {
                        app.showWarning(msg.getMessage("ActionsEditor.idNeeded"));
                        return null;
                    }
                    selectedMethod = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, AppDirectories.toCamelCase(actionId));
                    methodField.setValue(selectedMethod);
                }
                // Commits and closes the editor before returning the context that asks for the
                // method to be found or created.
                commit();
                return new NavigationContext()
                        .setMethod(true)
                        .setName(selectedMethod)
                        .addSignature(new String[]{"com.telsaria.cuba.gui.components.Component"})
                        .setCreate(true).setExceptions(new String[]{"source"});
            }
        });
    }

    @Override
    protected Item addNewItem() {
        // Each new row gets an empty ActionValue so writeItem has an object to fill when the row
        // is saved.
        Item item = super.addNewItem();
        ActionValue actionValue = new ActionValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), actionValue);
        return item;
    }
}
