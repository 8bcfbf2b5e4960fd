/*
 * Dialog that edits a screen's list of actions, one table row per action and a side form per
 * selected row. editProperty opens the window, remembers the target field and calls editActions.
 * editActions builds the container, whose "_ITEM_" column holds each ActionValue next to one
 * column per attribute, loads the rows through readAction and only then sets editorInitialized. On
 * commit, buildValue passes every row with a non-empty id through writeItem into a new
 * ActionsValue that carries the ancestor model. The result is set on the remembered field before
 * the dialog closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.MemberContext;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigationAction;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.util.ReorderableContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ActionsEditor extends PropertyValueEditorWithSplit {

    /**
     * Handed to each invoke field when its form is built, so it must be set before forms are
     * created.
     */
    private NavigationListener codeNavigator;
    /**
     * When non-null, the id field becomes a PropertyField offering these ids in a popup list;
     * otherwise it is a plain text field.
     */
    private String[] standardActions;
    private Field field;
    /**
     * Attribute ids whose form fields are hidden; the table columns are not affected.
     */
    private List<String> disabledColumns = new ArrayList<>();
    private LocMessageEditor messageEditor;

    public ActionsEditor(App app, LocMessageEditor messageEditor) {
        super(app, "Actions");
        this.messageEditor = messageEditor;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout grid = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        Field idField;
        if (standardActions == null) {
            idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        } else {
            idField = fieldGroup.buildAndBind("id", "id", PropertyField.class);
            initActionIdField((PropertyField) idField);
        }
        grid.addField(idField);

        ActionField invokeField = fieldGroup.buildAndBind("invoke", "invoke", ActionField.class);
        // The default handler name uses the id as it is in the id field at navigation time.
        initMethodField(invokeField, idField);
        grid.addField(invokeField);

        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        grid.addField(captionField);

        LocalizableTextField descriptiponField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptiponField, messageEditor);
        grid.addField(descriptiponField);

        ComboBox openTypeBox = fieldGroup.buildAndBind("openType", "openType", ComboBox.class);
        openTypeBox.setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
        openTypeBox.setNullSelectionAllowed(true);
        grid.addField(openTypeBox);

        LocalizableTextField iconField = fieldGroup.buildAndBind("icon", "icon", LocalizableTextField.class);
        initScreenLocalizableField(iconField, messageEditor);
        grid.addField(iconField);

        grid.addField(fieldGroup.buildAndBind("shortcut", "shortcut", TextField.class));

        grid.addField(fieldGroup.buildAndBind("enable", "enable", CheckBox.class));
        grid.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));

        // A blank id, as in a freshly added row, moves focus to the id field.
        if (StringUtils.isBlank((String) idField.getValue()))
            idField.focus();

        // getField returns null for properties without a bound field, such as "_ITEM_", so those
        // are skipped.
        for (Object id : item.getItemPropertyIds()) {
            if (disabledColumns.contains(id)) {
                Field field = fieldGroup.getField(id);
                if (field != null)
                    grid.setVisibleField(field, false);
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

    /**
     * Copies the array into a new list, so later changes to the caller's array have no effect;
     * null clears the list.
     */
    public void setDisabledColumns(String[] disabledColumns) {
        if (disabledColumns != null)
            this.disabledColumns = new ArrayList<>(Arrays.asList(disabledColumns));
        else
            this.disabledColumns.clear();
    }

    public void editActions(ActionsValue actions) {
        // A fresh container on each call discards rows left from an earlier edit.
        container = new ReorderableContainer();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // "_ITEM_" keeps the original ActionValue, so writeItem updates that same object and keeps
        // its ancestor link. Boolean columns default to true.
        container.addContainerProperty("_ITEM_", ActionValue.class, null);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("invoke", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("openType", ScreenOpenType.class, null);
        container.addContainerProperty("icon", String.class, "");
        container.addContainerProperty("shortcut", String.class, "");
        container.addContainerProperty("enable", Boolean.class, true);
        container.addContainerProperty("visible", Boolean.class, true);

        // Only the actions column and id are shown; the other attributes are edited in the form.
        table.setVisibleColumns("_ACTIONS_", "id");
        table.setColumnHeaders("", "id");
        table.setColumnWidth(ACTIONS, 70);
        table.setColumnWidth("id", 190);

        setValue(actions);

        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());

        // Set only after loading, so the change events fired while rows are filled skip
        // updateInheritanceState.
        editorInitialized = true;
    }

    private void setValue(ActionsValue actions) {
        container.removeAllItems();
        if (actions != null) {
            // With null actions the container stays empty and ancestorValue keeps its previous
            // value.
            ancestorValue = actions.getAncestorModel();
            int index = 0;
            for (ValueModel valueModel : actions.getChildren()) {
                // Children that are not ActionValue get no row, so buildValue leaves them out of
                // the result.
                if (valueModel instanceof ActionValue)
                    index = readAction(index, (ActionValue) valueModel);
            }
        }
    }

    /**
     * Row ids follow the order of the children from 0; the method returns the index for the next
     * row.
     */
    private int readAction(int index, ActionValue action) {
        Item newItem = container.addItem(index);
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), action);
        FormHelper.setPropertyValue(newItem.getItemProperty("id"), action.getId());
        FormHelper.setPropertyValue(newItem.getItemProperty("invoke"), Strings.nullToEmpty((String) action.getPropertyValue("invoke")));
        FormHelper.setPropertyValue(newItem.getItemProperty("caption"), Strings.nullToEmpty((String) action.getPropertyValue("caption")));
        FormHelper.setPropertyValue(newItem.getItemProperty("description"), Strings.nullToEmpty((String) action.getPropertyValue("description")));
        String openType = (String) action.getPropertyValue("openType");
        newItem.getItemProperty("openType").setValue(ScreenOpenType.parse(openType));
        FormHelper.setPropertyValue(newItem.getItemProperty("icon"), Strings.nullToEmpty((String) action.getPropertyValue("icon")));
        FormHelper.setPropertyValue(newItem.getItemProperty("shortcut"), Strings.nullToEmpty((String) action.getPropertyValue("shortcut")));
        // A missing or empty value becomes true; any string other than "true", ignoring case,
        // becomes false.
        String enabledStr = Strings.emptyToNull((String) action.getPropertyValue("enable"));
        FormHelper.setPropertyValue(newItem.getItemProperty("enable"), enabledStr == null ? true : Boolean.valueOf(enabledStr));
        String visibleStr = Strings.emptyToNull((String) action.getPropertyValue("visible"));
        FormHelper.setPropertyValue(newItem.getItemProperty("visible"), visibleStr == null ? true : Boolean.valueOf(visibleStr));

        index++;
        return index;
    }

    @Override
    protected void commit() {
        // If a field fails to commit, the dialog stays open and nothing is written.
        if (!commitFields()) return;
        ActionsValue actions = buildValue();
        // The field is whatever editProperty last received; when it is null, the result is built
        // and then discarded.
        if (field != null)
            FormHelper.setPropertyValue(field, actions);
        close();
    }

    protected ActionsValue buildValue() {
        ActionsValue value = new ActionsValue();
        value.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            // Rows whose id was never filled in are dropped.
            if (!Strings.isNullOrEmpty((String) item.getItemProperty("id").getValue())) {
                value.getChildren().add(writeItem(item));
            }
        }
        return value;
    }

    @Override
    protected ActionValue writeItem(Item item) {
        // Relies on each row holding an ActionValue, which readAction and addNewItem both ensure.
        ActionValue action = (ActionValue) item.getItemProperty("_ITEM_").getValue();
        // The id is written as is, without the default or ancestor handling the other attributes
        // get.
        action.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("caption", item, action, null);
        writeProperty("description", item, action, null);
        writeProperty("openType", item, action, null);
        writeProperty("icon", item, action, null);
        writeProperty("invoke", item, action, null);
        writeProperty("shortcut", item, action, null);
        // With default true, an enabled action that has no ancestor has no "enable" key at all.
        writeProperty("enable", item, action, true);
        writeProperty("visible", item, action, true);

        return action;
    }

    @Override
    public void editProperty(Object propertyValue, Field field) {
        // Kept false while the window opens and the rows load, so no listener reacts to the
        // loading.
        editorInitialized = false;
        this.field = field;
        properties.clear();
        app.addWindow(this);
        table.focus();
        editActions((ActionsValue) propertyValue);
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    private void initActionIdField(PropertyField field) {
        ListSelect select = new ListSelect();
        select.setImmediate(true);
        select.setNullSelectionAllowed(false);

        int count = 0;
        if (standardActions != null) {
            for (String actionId : standardActions) {
                select.addItem(actionId);
                count++;
            }
        }
        // The count always equals the number of standard action ids.
        initListSelect(field, field.getPopupButton(), select, count, msg.getMessage("actionsNotFound"));
    }

    private void initMethodField(final ActionField field, final Field idField) {
        field.setCodeNavigator(codeNavigator);
        field.setAction(new NavigationAction() {
            @Override
            public MemberContext navigate(String name) {
                // An empty name is replaced by a name built from the id, e.g. id "saveAll" gives
                // "onSaveAll", which is also written into the field. An empty id shows a tray
                // message and returns null.
                String methodName = name;
                if (Strings.isNullOrEmpty(methodName)) {
                    String actionId = (String) idField.getValue();
                    if (Strings.isNullOrEmpty(actionId)) {
                        app.showTrayMessage(msg.getMessage("ActionsEditor.idNeeded"));
                        return null;
                    }
                    // default handler name derived from the action id
                    methodName = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, actionId);
                    field.setValue(methodName);
                }
                // Writes the edited actions back and closes the dialog before the method context
                // is returned.
                commit();
                // Describes a method to create if absent, accepting either a single Component
                // argument or no arguments.
                return new MemberContext()
                        .setMethod(true)
                        .setName(methodName)
                        .addSignature(new String[]{"com.telsaria.cuba.gui.components.Component"})
                        .addSignature(new String[0])
                        .setCreate(true)
                        .setExceptions(new String[]{"source"});
            }
        });
    }

    @Override
    protected Item addNewItem() {
        // Each new row gets a fresh ActionValue so writeItem has a model to fill.
        Item item = super.addNewItem();
        ActionValue action = new ActionValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), action);
        return item;
    }
}
