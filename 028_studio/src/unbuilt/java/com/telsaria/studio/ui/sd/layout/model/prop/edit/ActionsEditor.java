/*
 * Edits the list of actions attached to a layout component in a dialog that has a table of actions
 * and a form for the selected row. editProperty opens the window and calls editActions.
 * editActions builds a container with one column per action attribute, loads each ActionValue
 * child into it, and selects the first row. createPropertiesForm builds the form for the selected
 * row, and its layout depends on the screen type and on the configured standard actions. On
 * commit, rows with an id are turned back into ActionValue objects and written into the field
 * given to editProperty. The code navigator, standard actions and disabled columns are read when a
 * form is built, so set them before that.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.OpenType;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.screen.indexing.ActionTypeSearch;
import com.telsaria.studio.ui.app.MainUi;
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
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActionsEditor extends PropertyValueEditorWithSplit {

    private CodeNavigator codeNavigator;
    private String[] standardActions;
    /**
     * Target field that receives the rebuilt ActionsValue on commit; while it is null, commit
     * validates and closes without writing anything.
     */
    private com.vaadin.ui.Field field;
    /**
     * Property ids whose form fields are hidden; empty by default, so every bound field is shown.
     */
    private List<String> disabledColumns = new ArrayList<>();
    private LocMessageEditor messageEditor;
    /**
     * Component whose actions are edited; commitFields inspects it to reject a PopupButton that
     * already has a popup component.
     */
    private Component component;
    public ActionsEditor(LocMessageEditor messageEditor) {
        super(messageEditor.getProject(), "Actions");
        this.messageEditor = messageEditor;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        com.vaadin.ui.Field idField;
        // The id gets a popup picker only when standard action names were supplied and the screen
        // type is not new; otherwise the id is free text.
        if (standardActions != null && !screen.getType().isNew()) {
            PropertyField idPropertyField = fieldGroup.buildAndBind("id", "id", PropertyField.class);
            initActionIdField(idPropertyField);
            idField = idPropertyField;
        } else {
            idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        }
        container.addField(idField);

        Project project = screen.getProject();
        // New-type screens add a type picker; choosing a type copies it into the id only while the
        // id is still empty, so an id the user already typed is kept.
        if (screen.getType().isNew()) {
            PropertyField actionTypeField = fieldGroup.buildAndBind("type", "type", PropertyField.class);
            initActionTypeField(project, actionTypeField);
            container.addField(actionTypeField);
            actionTypeField.addValueChangeListener((Property.ValueChangeListener & Serializable)
                    event -> {
                        Object val = idField.getValue();
                        Object newVal = event.getProperty().getValue();
                        if (newVal instanceof String
                                && StringUtil.isNotEmpty(((String) newVal))
                                && val instanceof String
                                && StringUtil.isEmpty(((String) val))) {

                            idField.setValue(newVal);
                        }
                    });
        }

        // The invoke field is always bound, so its value is read and written, but it is hidden on
        // new-type screens.
        NavigateTextField invokeTextField = fieldGroup.buildAndBind("invoke", "invoke", NavigateTextField.class);
        initMethodField(invokeTextField, idField);
        container.addField(invokeTextField);
        container.setVisibleField(invokeTextField, !screen.getType().isNew());

        LocalizableTextField localizableCaptionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(localizableCaptionField);
        container.addField(localizableCaptionField);

        LocalizableTextField localizableDescriptionField =
                fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(localizableDescriptionField);
        container.addField(localizableDescriptionField);

        // Shows OpenType entries by their toString and allows a null selection, which readAction
        // produces when OpenType.fromId gets no match.
        ComboBox openTypeField = fieldGroup.buildAndBind("openType", "openType", ComboBox.class);
        openTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        openTypeField.setNullSelectionAllowed(true);
        container.addField(openTypeField);
        container.setVisibleField(openTypeField, !screen.getType().isNew());

        LocalizableTextField localizableIconField = fieldGroup.buildAndBind("icon", "icon", LocalizableTextField.class);
        initScreenLocalizableField(localizableIconField);
        // Adds an ellipsis button to the icon field that runs an IconSelectAction bound to this
        // field, the module and the project.
        Map extraAction = new HashMap<>();
        extraAction.put(FontAwesome.ELLIPSIS_H, new IconSelectAction(MainUi.getCurrentMainUi(), screen.getModule(),localizableIconField,project));
        localizableIconField.addExtraAction(extraAction);
        container.addField(localizableIconField);

        container.addField(fieldGroup.buildAndBind("shortcut", "shortcut", TextField.class));
        container.addField(fieldGroup.buildAndBind("enable", "enable", CheckBox.class));
        container.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));
        container.addField(fieldGroup.buildAndBind("trackSelection", "trackSelection", CheckBox.class));

        // A blank id, as on a freshly added row, gets the focus so the user starts with the
        // required value.
        if (StringUtils.isBlank((String) idField.getValue())) {
            idField.focus();
        }

        // Hides the fields listed in disabledColumns; ids with no bound field (getField returns
        // null) are skipped.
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

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    public void setStandardActions(String[] standardActions) {
        this.standardActions = standardActions;
    }

    /**
     * A non-null array is copied into a new mutable list; null clears the current list instead of
     * replacing it.
     */
    public void setDisabledColumns(String[] disabledColumns) {
        if (disabledColumns != null) {
            this.disabledColumns = new ArrayList<>(Arrays.asList(disabledColumns));
        } else {
            this.disabledColumns.clear();
        }
    }

    @Override
    public void setComponent(Component component) {
        this.component = component;
    }

    /**
     * Builds a fresh container on each call so rows from a previous edit do not carry over. The
     * hidden "_ITEM_" column keeps each row's backing ActionValue. The boolean defaults (enable
     * and visible true, trackSelection false) match the values writeItem passes for those columns.
     */
    public void editActions(ActionsValue actionsValue) {
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container.addContainerProperty("_ITEM_", ActionValue.class, null);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("type", String.class, "");
        container.addContainerProperty("invoke", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("openType", OpenType.class, null);
        container.addContainerProperty("icon", String.class, "");
        container.addContainerProperty("shortcut", String.class, "");
        container.addContainerProperty("enable", Boolean.class, true);
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("trackSelection", Boolean.class, false);

        table.setVisibleColumns("_ACTIONS_", "id");
        table.setColumnHeaders("", "id");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("id", 190);

        // Rows must exist before the first one can be selected; selecting it fills the form, and
        // editorInitialized is set only after loading.
        setValue(actionsValue);

        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
        editorInitialized = true;
    }

    /**
     * A null value leaves the table empty and ancestorValue unchanged. Only ActionValue children
     * become rows, and buildValue rebuilds the value from rows alone.
     */
    private void setValue(ActionsValue value) {
        container.removeAllItems();

        if (value != null) {
            ancestorValue = value.getAncestorModel();

            int index = 0;
            for (ValueModel child : value.getChildren()) {
                if (child instanceof ActionValue) {
                    ActionValue actionValue = (ActionValue) child;
                    index = readAction(index, actionValue);
                }
            }
        }
    }

    /**
     * Row ids are consecutive integers starting at 0; the returned index is the id for the next
     * row. Missing string attributes become "". For enable and visible, a missing or empty
     * attribute reads as true, "false" reads as false, and any text other than "true" (case
     * ignored) also reads as false. trackSelection reads as false when missing, because
     * Boolean.valueOf(null) is false.
     */
    private int readAction(int index, ActionValue actionValue) {
        Item item = container.addItem(index);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), actionValue);
        FormHelper.setPropertyValue(item.getItemProperty("id"), actionValue.getId());
        FormHelper.setPropertyValue(item.getItemProperty("invoke"), StringUtils.defaultString(
                (String) actionValue.getPropertyValue("invoke")));
        FormHelper.setPropertyValue(item.getItemProperty("caption"), StringUtils.defaultString(
                (String) actionValue.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("description"), StringUtils.defaultString(
                (String) actionValue.getPropertyValue("description")));
        String openTypeAttr = (String) actionValue.getPropertyValue("openType");
        item.getItemProperty("openType").setValue(OpenType.fromId(openTypeAttr));
        FormHelper.setPropertyValue(item.getItemProperty("type"), StringUtils.defaultString(
                (String) actionValue.getPropertyValue("type")));
        FormHelper.setPropertyValue(item.getItemProperty("icon"), StringUtils.defaultString(
                (String) actionValue.getPropertyValue("icon")));
        FormHelper.setPropertyValue(item.getItemProperty("shortcut"), StringUtils.defaultString(
                (String) actionValue.getPropertyValue("shortcut")));
        String enableAttr = StringUtils.defaultIfEmpty(
                (String) actionValue.getPropertyValue("enable"), null);
        FormHelper.setPropertyValue(item.getItemProperty("enable"), enableAttr == null || Boolean.valueOf(enableAttr));
        String visibleAttr = StringUtils.defaultIfEmpty(
                (String) actionValue.getPropertyValue("visible"), null);
        FormHelper.setPropertyValue(item.getItemProperty("visible"), visibleAttr == null || Boolean.valueOf(visibleAttr));
        String trackSelectionAttr = StringUtils.defaultIfEmpty(
                (String) actionValue.getPropertyValue("trackSelection"), null);
        FormHelper.setPropertyValue(item.getItemProperty("trackSelection"), Boolean.valueOf(trackSelectionAttr));

        index++;
        return index;
    }

    /**
     * When validation fails the window stays open and nothing is written. Otherwise the rebuilt
     * value goes to the target field before the window closes.
     */
    @Override
    protected void commit() {
        if (!commitFields()) {
            return;
        }

        ActionsValue actionsValue = buildValue();

        if (field != null) {
            FormHelper.setPropertyValue(field, actionsValue);
        }
        close();
    }

    /**
     * After the base validation passes, a PopupButton with a popup component already set is
     * refused with a notification, and commit stops there.
     */
    @Override
    protected boolean commitFields() {
        if (!super.commitFields()) {
            return false;
        }
        if (component instanceof PopupButton) {
            if (((PopupButton) component).getPopupComponent() != null) {
                CubaNotificationsManager.showNotification("Can't set actions as PopupButton has popup component defined");
                return false;
            }
        }
        return true;
    }

    /**
     * Rows whose id is null or empty are left out, so a blank added row is dropped. The ancestor
     * model loaded in setValue is carried into the new value.
     */
    protected com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue buildValue() {
        com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue actionsValue =
                new com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue();

        actionsValue.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!Strings.isNullOrEmpty((String) item.getItemProperty("id").getValue())) {
                actionsValue.getChildren().add(writeItem(item));
            }
        }
        return actionsValue;
    }

    /**
     * Updates the ActionValue stored in "_ITEM_" rather than a new one, so anything on it that is
     * not written here stays as it was. The boolean columns pass the same value the container uses
     * as their default.
     */
    @Override
    protected ActionValue writeItem(Item item) {
        ActionValue actionValue = (ActionValue) item.getItemProperty("_ITEM_").getValue();
        actionValue.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("caption", item, actionValue, null);
        writeProperty("description", item, actionValue, null);
        writeProperty("openType", item, actionValue, null);
        writeProperty("type", item, actionValue, null);
        writeProperty("icon", item, actionValue, null);
        writeProperty("invoke", item, actionValue, null);
        writeProperty("shortcut", item, actionValue, null);
        writeProperty("enable", item, actionValue, true);
        writeProperty("visible", item, actionValue, true);
        writeProperty("trackSelection", item, actionValue, false);
        return actionValue;
    }

    /**
     * editorInitialized is cleared before the table is refilled and is set again at the end of
     * editActions. The value must be an ActionsValue; any other non-null type fails the cast.
     */
    @Override
    public void editProperty(Object value, com.vaadin.ui.Field field) {
        editorInitialized = false;
        this.field = field;
        properties.clear();
        MainUi.getCurrentMainUi().addWindow(this);
        table.focus();
        editActions((com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue) value);
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    /**
     * Lists every action type that ActionTypeSearch finds in the project's all-scope. The count
     * lets initListSelect use the "actionsNotFound" message when there are none; despite its name,
     * the parameter is the type field.
     */
    private void initActionTypeField(Project project, PropertyField idField) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);
        int count = 0;
        Collection<String> actionTypes = ActionTypeSearch.getInstance(project).getAllActionTypes(GlobalSearchScope.allScope(project));
        for (String actionType : actionTypes) {
            listSelect.addItem(actionType);
            count++;
        }
        initListSelect(idField, idField.getPopupButton(), listSelect, count, SdResourceBundle.message("actionsNotFound"));
    }

    /**
     * Offers the configured standard action names as choices; with none configured the count stays
     * 0 and the same "actionsNotFound" message applies.
     */
    private void initActionIdField(PropertyField idField) {
        ListSelect popupComponent = new ListSelect();
        popupComponent.setImmediate(true);
        popupComponent.setNullSelectionAllowed(false);
        int count = 0;
        if (standardActions != null) {
            for (String standardAction : standardActions) {
                popupComponent.addItem(standardAction);
                count++;
            }
        }
        initListSelect(idField, idField.getPopupButton(), popupComponent, count, SdResourceBundle.message("actionsNotFound"));
    }

    /**
     * Navigates to the handler method named in the invoke field. When that field is empty, the id
     * is turned into a Java identifier and then into a handler name; if the converted id is
     * "refresh", the method becomes "onRefresh". The derived name is written back into the field
     * so it is saved by the commit.
     */
    private void initMethodField(NavigateTextField invokeTextField, com.vaadin.ui.Field idField) {
        invokeTextField.setCodeNavigator(codeNavigator);
        invokeTextField.setAction(new NavigateTextField.NavigateAction() {
            @Override
            public CodeNavigator.Context navigate(String methodName) {
                String id = (String) idField.getValue();

                // With no handler name given, derive "on<Id>" from the action id
                if (Strings.isNullOrEmpty(methodName)) {
                    if (Strings.isNullOrEmpty(id)) {
                        CubaNotificationsManager.showNotification(SdResourceBundle.message("ActionsEditor.idNeeded"));
                        return null;
                    }

                    id = Studio.convertToJavaIdentifier(id);
                    methodName = "on" + CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, id);

                    invokeTextField.setValue(methodName);
                }

                // Runs the whole commit, which saves the edits and closes the dialog before
                // navigating. The navigation context is still returned when the commit is refused.
                commit();

                // Asks the navigator to find or create a method with one Component parameter named
                // source.
                return new CodeNavigator.Context()
                        .setMethod(true)
                        .setName(methodName)
                        .addSignature("com.telsaria.cuba.gui.components.Component")
                        .setCreate(true)
                        .setParamNames(new String[]{"source"});
            }
        });
    }

    /**
     * Each new row gets a fresh ActionValue in "_ITEM_" so writeItem always has an object to fill.
     */
    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue actionValue
                = new ActionValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), actionValue);
        return item;
    }
}
