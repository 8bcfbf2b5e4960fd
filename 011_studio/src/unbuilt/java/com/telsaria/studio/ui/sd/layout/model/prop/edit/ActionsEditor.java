/*
 * Edits a component's list of actions in a split view: a table of rows on one side and a form for
 * the selected row on the other. editProperty opens the window and calls editActions, which builds
 * a fresh container and loads one row per ActionValue child. createPropertiesForm then builds the
 * form for whichever row is selected. On commit, buildValue turns the rows with a non-empty id
 * back into a new ActionsValue carrying the same ancestor model. That value is written into the
 * field that editProperty received, and the window closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.IconSelectAction;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.data.PropertyContainer;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

public class ActionsEditor extends PropertyValueEditorWithSplit{

    private CodeNavigator codeNavigator;
    /**
     * When set, the id field becomes a PropertyField whose popup lists these ids; when null, it is
     * a plain text field.
     */
    private String[] standardActions;

    /**
     * The field passed to editProperty; commit writes the rebuilt ActionsValue into it and skips
     * the write when it is null.
     */
    private Field field;

    /**
     * Names of row properties whose form fields are hidden; createPropertiesForm consults it each
     * time it builds a form.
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

        FormGridLayout layout = form.getContainer();
        FieldGroup group = form.getFieldGroup();

        // The id field's type decides whether a pick list of standard actions is offered, as
        // described for standardActions.
        Field idField;
        if (standardActions == null) {
            idField = group.buildAndBind("id", "id", TextField.class);
        } else {
            idField = group.buildAndBind("id", "id", PropertyField.class);
            initActionIdField((PropertyField) idField);
        }
        layout.addField(idField);

        ActionField invokeField = group.buildAndBind("invoke", "invoke", ActionField.class);
        // Gets the id field so its handler reads the action id the user has entered for this row.
        initMethodField(invokeField, idField);
        layout.addField(invokeField);

        LocalizableTextField captionField = group.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        layout.addField(captionField);

        LocalizableTextField descriptionField = group.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField, messageEditor);
        layout.addField(descriptionField);

        ComboBox openTypeBox = group.buildAndBind("openType", "openType", ComboBox.class);
        openTypeBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        openTypeBox.setNullSelectionAllowed(true);
        layout.addField(openTypeBox);

        LocalizableTextField iconField = group.buildAndBind("icon", "icon", LocalizableTextField.class);
        initScreenLocalizableField(iconField, messageEditor);
        Map actions = new HashMap<>();
        // Reads the screen's module, so the screen must be set before a form is built.
        actions.put(FontAwesome.ELLIPSIS_H, new IconSelectAction(app, screen.getModule(), iconField));
        iconField.setActions(actions);

        layout.addField(iconField);

        layout.addField(group.buildAndBind("shortcut", "shortcut", TextField.class));
        layout.addField(group.buildAndBind("enable", "enable", CheckBox.class));
        layout.addField(group.buildAndBind("visible", "visible", CheckBox.class));
        layout.addField(group.buildAndBind("trackSelection", "trackSelection", CheckBox.class));

        // A blank id means a freshly added row, so focus goes to the id field to name it first.
        if (StringUtils.isBlank((String) idField.getValue())) {
            idField.focus();
        }

        // Hides fields for disabled columns but keeps them bound, so their values still take part
        // in commit; properties with no bound field are skipped.
        for (Object propertyId : item.getItemPropertyIds()) {
            if (disabledColumns.contains(propertyId)) {
                Field field = group.getField(propertyId);
                if (field != null)
                    layout.setVisibleField(field, false);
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
     * Copies into a new ArrayList because the fixed-size list from Arrays.asList would throw on a
     * later clear(); passing null empties the current list.
     */
    public void setDisabledColumns(String[] disabledColumns) {
        if (disabledColumns != null)
            this.disabledColumns = new ArrayList<>(Arrays.asList(disabledColumns));
        else
            this.disabledColumns.clear();
    }

    public void editActions(ActionsValue actionsValue) {
        // A new container per call drops every row and column left from an earlier edit.
        this.container = new PropertyContainer();
        table.setContainerDataSource(container);

        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // ITEM holds the backing ActionValue for each row; writeItem writes the edited values back
        // into that object.
        container.addContainerProperty(ITEM, ActionValue.class, null);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("invoke", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("openType", OpenType.class, null);
        container.addContainerProperty("icon", String.class, "");
        container.addContainerProperty("shortcut", String.class, "");
        // These column defaults (enable and visible true, trackSelection false) match the defaults
        // passed to writeProperty in writeItem.
        container.addContainerProperty("enable", Boolean.class, true);
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("trackSelection", Boolean.class, false);

        // The table shows only the actions column and the id; every other property is edited in
        // the form for the selected row.
        table.setVisibleColumns(new Object[]{"_ACTIONS_", "id"});
        table.setColumnHeaders("", "id");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("id", 190);

        setValue(actionsValue);

        // Selecting the first row, when there is one, makes the form show at once instead of an
        // empty pane.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
        // editProperty clears this flag before loading, so it is set again only after the
        // container is filled and a row selected.
        editorInitialized = true;
    }

    private void setValue(ActionsValue value) {
        container.removeAllItems();
        if (value != null) {
            ancestorValue = value.getAncestorModel();
            int i = 0;
            // Children that are not ActionValue are skipped without using an index, so row ids
            // stay consecutive from 0.
            for (ValueModel actionVM : value.getChildren()) {
                if (actionVM instanceof ActionValue) {
                    i = readAction(i, (ActionValue) actionVM);
                }
            }
        }
    }

    /**
     * Adds the row with item id i and returns i + 1; for example, three actions get item ids 0, 1
     * and 2.
     */
    private int readAction(int i, ActionValue a) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty(ITEM), a);
        FormHelper.setPropertyValue(item.getItemProperty("id"), a.getId());
        // String properties are stored as empty strings rather than null, matching the "" column
        // defaults.
        FormHelper.setPropertyValue(item.getItemProperty("invoke"), Strings.nullToEmpty((String) a.getPropertyValue("invoke")));
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) a.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("description"), Strings.nullToEmpty((String) a.getPropertyValue("description")));
        String openTypeStr = (String) a.getPropertyValue("openType");
        // The open type is converted from its stored text into the enum that the combo box binds
        // to.
        item.getItemProperty("openType").setValue(OpenType.fromString(openTypeStr));
        FormHelper.setPropertyValue(item.getItemProperty("icon"), Strings.nullToEmpty((String) a.getPropertyValue("icon")));
        FormHelper.setPropertyValue(item.getItemProperty("shortcut"), Strings.nullToEmpty((String) a.getPropertyValue("shortcut")));

        // missing enable/visible flags default to true
        String enable = Strings.emptyToNull((String) a.getPropertyValue("enable"));
        FormHelper.setPropertyValue(item.getItemProperty("enable"), enable == null || Boolean.valueOf(enable));

        String visible = Strings.emptyToNull((String) a.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"), visible == null || Boolean.valueOf(visible));

        String trackSelection = Strings.emptyToNull((String) a.getPropertyValue("trackSelection"));
        // Boolean.valueOf(null) is false, so a missing trackSelection is read as false, while the
        // two flags above default to true.
        FormHelper.setPropertyValue(item.getItemProperty("trackSelection"), Boolean.valueOf(trackSelection));

        return ++i;
    }

    @Override
    protected void commit() {
        // If commitFields fails, nothing is written and the window stays open.
        if (commitFields()) {
            ActionsValue actionsValue = buildValue();

            if (field != null) {
                FormHelper.setPropertyValue(field, actionsValue);
            }

            close();
        }
    }

    /**
     * Rows whose id is null or empty are dropped; for example, a newly added row left unnamed does
     * not appear in the result.
     */
    protected ActionsValue buildValue() {
        ActionsValue actionsValue = new ActionsValue();

        actionsValue.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String id = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(id)) {
                ActionValue actionValue = writeItem(item);
                actionsValue.getChildren().add(actionValue);
            }
        }

        return actionsValue;
    }

    @Override
    protected ActionValue writeItem(Item item) {
        // Reuses the ActionValue stored on the row, so properties that the form does not edit are
        // carried over into the result.
        ActionValue actionValue = (ActionValue) item.getItemProperty(ITEM).getValue();
        actionValue.setPropertyValue("id", item.getItemProperty("id").getValue());

        writeProperty("caption", item, actionValue, null);
        writeProperty("description", item, actionValue, null);
        writeProperty("openType", item, actionValue, null);
        writeProperty("icon", item, actionValue, null);
        writeProperty("invoke", item, actionValue, null);
        writeProperty("shortcut", item, actionValue, null);
        writeProperty("enable", item, actionValue, true);
        writeProperty("visible", item, actionValue, true);
        writeProperty("trackSelection", item, actionValue, false);

        return actionValue;
    }

    @Override
    public void editProperty(Object actionsValue, Field vaadinField) {
        // Cleared before loading; editActions sets it again once the rows are in place.
        editorInitialized = false;
        this.field = vaadinField;

        // Stale entries in the inherited properties collection are cleared before another action
        // list is loaded into the reused window.
        properties.clear();

        // The window is added and the table focused before editActions loads the rows.
        app.addWindow(this);
        table.focus();
        editActions((ActionsValue) actionsValue);
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    private void initActionIdField(PropertyField idField) {
        ListSelect idSelect = new ListSelect();
        idSelect.setImmediate(true);
        idSelect.setNullSelectionAllowed(false);

        int propCount = 0;

        // propCount counts the listed ids; when it stays 0, initListSelect disables the popup and
        // shows the "actionsNotFound" message.
        if (standardActions != null) {
            for (String id : standardActions) {
                idSelect.addItem(id);
                propCount++;
            }
        }

        initListSelect(idField, idField.getPopupButton(), idSelect, propCount, msg.getMessage("actionsNotFound"));
    }

    private void initMethodField(ActionField methodField, Field actionIdField) {
        methodField.setCodeNavigator(codeNavigator);

        // The "..." action reads the current action id when it is clicked, not when the form is
        // built, so it sees the latest typed value.
        methodField.setAction(new ActionField.HorizontalLayoutAction(methodField) {
            @Override
            protected String getText() {
                return "...";
            }

            @Override
            public void handleAction(Object sender, Object target) {
                String actionId = (String) FormHelper.getPropertyValue(actionIdField);
                Component pb;
                // With no action id there is nothing to name the method after, so a hint asking
                // for an action is shown instead of the popup.
                if (Strings.isNullOrEmpty(actionId)) {
                    pb = HintUtil.createHint(msg.getMessage("EnterActionMsg"));
                } else {
                    PopupButton popupButton = new PopupButton("...");
                    // The suggested method is named from the action id; for example, id "refresh"
                    // gives "actionPerformed(refresh)".
                    popupButton.setContent(new NewMethodTemplate("actionPerformed(" + actionId + ")", field));

                    pb = popupButton;
                }

                ((HorizontalLayout) methodField.getContent()).replaceComponent(field.getParent(), pb);
            }
        });
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();

        // Each new row gets its own ActionValue, because writeItem reads this object back and sets
        // properties on it without a null check.
        ActionValue row = new ActionValue();
        FormHelper.setPropertyValue(item.getItemProperty(ITEM), row);

        return item;
    }
}
