/*
 * Edits the list of fields of a field group in a dialog. editProperty loads a FieldsValue into a
 * reorderable table with one row per field, and createPropertiesForm builds the side form that
 * edits the selected row. Each row carries its column number, and the attributes of the group's
 * columns are kept aside in columnAttributes while editing. On commit, buildValue regroups the
 * rows into FieldGroupColumn children by that number, or into a flat list, reusing each row's
 * model object through writeItem, and may then move a width shared by every field onto their
 * column. editProperty has to run first, because it sets the field, the container and
 * ancestorValue that the later steps read.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.AttributeTypes;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.util.ReorderableContainer;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.hene.popupbutton.PopupButton;

public class FieldGroupFieldsEditor extends PropertyValueEditorWithSplit {

    /**
     * Attribute names returned by getKnownAttributes. "column" and "validator" are absent: the
     * column is stored as the field's position under a FieldGroupColumn, and the validator as a
     * child ValidatorValue of the field.
     */
    private static final List<String> knownAttributes =
            Arrays.asList("id", "caption", "description", "requiredMessage", "width", "custom", "visible", "editable",
                "optionsDatasource", "datasource", "required", "mask", "rows", "maxLength", "valueMode",
                "cols", "dateFormat", "resolution", "showSeconds", "link", "linkScreen", "linkInvoke", "linkScreenOpenType");

    /**
     * The property field being edited; buildValue reads its current FieldsValue to keep
     * group-level properties, and commit writes the rebuilt value back into it.
     */
    private Field field; // Field with FieldsValue
    /**
     * One map per FieldGroupColumn read by setValue, in column order, so index n holds the id,
     * width, flex and fieldCaptionWidth of column n. buildValue copies them back onto the columns
     * it recreates; columns past the end of this list get none.
     */
    private List<Map<String, Object>> columnAttributes = new ArrayList<>();

    Messages msg;
    private LocMessageEditor messageEditor;
    private NavigationListener codeNavigator;

    public FieldGroupFieldsEditor(App app, Messages msg, LocMessageEditor messageEditor) {
        super(app, "Fields");
        this.msg = msg;
        this.messageEditor = messageEditor;
    }

    /**
     * Builds the form for one table row, binding each editor to the row property of the same name.
     * The entity is looked up before the id field so the id listener and the initial visibility
     * have an entity to work with. Visibility and link state are applied only at the end, because
     * updateDynamicProperties fetches the bound fields by id and would find them missing before
     * they are built.
     */
    @Override
    protected StudioForm createPropertiesForm(final Item item) {
        final StudioForm form = new StudioForm(item);
        final FormGridLayout container = form.getContainer();

        FieldGroup fieldGroup = form.getFieldGroup();

        // entity lives in the editor, so findEntity runs only while it is still null, normally for
        // the first form opened.
        if (entity == null) {
            entity = findEntity(component);
        }

        final PropertyAutocompleteField field = fieldGroup.buildAndBind(
                "id", "id", PropertyAutocompleteField.class);
        ComponentIds.assignId(field, "COLUMN_EDITOR_ID_FIELD");

        field.setRequired(true);
        // A row needs an id; buildValue drops rows whose id is empty.
        field.setRequiredError("Field id is required");
        // Changing the id re-evaluates which type-specific editors are shown, since the attribute
        // behind the id decides that.
        field.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                String id = (String) valueChangeEvent.getProperty().getValue();
                updateDynamicProperties(form, id);
            }
        });

        container.addField(field);

        LocalizableTextField captionField = fieldGroup.buildAndBind(
                "caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        container.addField(captionField);

        // The row's column number decides which FieldGroupColumn buildValue puts the field in; an
        // empty value counts as column 0.
        container.addField(fieldGroup.buildAndBind("column","column", TextField.class));

        container.addField(fieldGroup.buildAndBind("cols","cols", TextField.class));

        container.addField(fieldGroup.buildAndBind("custom", "custom", CheckBox.class));


        PropertyField datasourceField = fieldGroup.buildAndBind(
                "datasource", "datasource", PropertyField.class);
        // The field's own datasource may be any screen datasource, not only a collection.
        initDatasource(datasourceField, false);
        // When the field has its own datasource, the id suggestions are initialised from it;
        // otherwise initIdField is called without one. The listener below re-initialises them
        // whenever the datasource changes.
        String datasourceId = datasourceField.getValue();
        if (StringUtils.isNotBlank(datasourceId)) {
            initIdField(field, datasourceId);
        } else {
            initIdField(field);
        }
        // The intersection cast makes the lambda serializable along with the component that holds
        // it.
        datasourceField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            initIdField(field, (String) event.getProperty().getValue());
        });
        container.addField(datasourceField);

        LocalizableTextField dateFormatField = fieldGroup.buildAndBind(
                "dateFormat", "dateFormat", LocalizableTextField.class);
        initScreenLocalizableField(dateFormatField, messageEditor);
        container.addField(dateFormatField);

        LocalizableTextField descriptionField = fieldGroup.buildAndBind(
                "description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField, messageEditor);
        container.addField(descriptionField);

        container.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));

        CheckBox link = fieldGroup.buildAndBind("link", "link", CheckBox.class);
        // Ticking or clearing link refreshes the link-related editors through updateLinkField.
        link.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                boolean enabled = (Boolean) valueChangeEvent.getProperty().getValue();
                updateLinkField(form, enabled, false);
            }
        });
        container.addField(link);

        ActionField linkInvoke = fieldGroup.buildAndBind(
                "linkInvoke", "linkInvoke", ActionField.class);
        initLinkInvokeField(linkInvoke, codeNavigator);
        container.addField(linkInvoke);

        ComboBox linkScreen = fieldGroup.buildAndBind(
                "linkScreen", "linkScreen", ComboBox.class);
        initScreenField(linkScreen);
        container.addField(linkScreen);

        ComboBox linkScreenOpenType = fieldGroup.buildAndBind(
                "linkScreenOpenType", "linkScreenOpenType", ComboBox.class);
        // Options are shown by their toString, and an empty choice is allowed so the attribute can
        // be left unset.
        linkScreenOpenType.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        linkScreenOpenType.setNullSelectionAllowed(true);
        container.addField(linkScreenOpenType);

        container.addField(fieldGroup.buildAndBind("mask", "mask", TextField.class));
        container.addField(fieldGroup.buildAndBind("maxLength", "maxLength", TextField.class));

        PickerField optionsDatasourceField = fieldGroup.buildAndBind(
                "optionsDatasource", "optionsDatasource", PickerField.class);
        // initDatasource below looks up the selectDs action button, so both actions must be added
        // before it runs.
        optionsDatasourceField.addAction(new SelectDsAction());
        optionsDatasourceField.addAction(new CreateOptionDsAction(this, item));
        ComponentIds.assignId(optionsDatasourceField, "COLUMN_EDITOR_OPTIONS_DS_FIELD");
        // Options datasources are limited to collection datasources.
        initDatasource(optionsDatasourceField, true);
        container.addField(optionsDatasourceField);

        container.addField(fieldGroup.buildAndBind("required", "required", CheckBox.class));

        LocalizableTextField requiredMessage = fieldGroup.buildAndBind(
                "requiredMessage", "requiredMessage", LocalizableTextField.class);
        initScreenLocalizableField(requiredMessage, messageEditor);
        container.addField(requiredMessage);

        ComboBox resolution = fieldGroup.buildAndBind(
                "resolution", "resolution", ComboBox.class);
        // Fixed set of resolution values offered for date fields.
        resolution.addItems("SEC", "MIN", "HOUR", "DAY", "MONTH", "YEAR");
        container.addField(resolution);

        container.addField(fieldGroup.buildAndBind("rows","rows", TextField.class));

        container.addField(fieldGroup.buildAndBind("showSeconds", "showSeconds", CheckBox.class));

        ComboBox valueMode = fieldGroup.buildAndBind("valueMode", "valueMode", ComboBox.class);
        // Fixed set of value modes offered for string fields.
        valueMode.addItem("clear");
        valueMode.addItem("masked");
        container.addField(valueMode);

        container.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));

        SizeTextField width = fieldGroup.buildAndBind("width", "width", SizeTextField.class);
        FormHelper.setPropertyValue(width, item.getItemProperty("width").getValue());
        container.addField(width);

        ObjectPropertyField validator = fieldGroup.buildAndBind(
                "validator", "validator", ObjectPropertyField.class);
        // Validators are edited in a separate window opened by this handler, not inline in the
        // form.
        validator.addHandler(createValidatorHandler(item));
        container.addField(validator);

        // Free-form text for "other", set up as a compact 90-pixel editor in properties mode
        // without gutter or active-line highlight.
        CodeEditor other = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        other.setStyleName("editor-extra-theme");
        other.setHeight(90f, Sizeable.Unit.PIXELS);
        other.setMode(AceMode.properties);
        other.setShowGutter(false);
        other.setHighlightActiveLine(false);
        other.setHandleTabKey(false);
        container.addField(other, Alignment.TOP_LEFT);

        // Applies the initial state from the stored id and link value, since the listeners above
        // fire only on later edits.
        updateDynamicProperties(form, (String) item.getItemProperty("id").getValue());
        updateLinkField(form, (Boolean) link.getValue(), true);

        //noinspection ConstantConditions
        if (StringUtils.isBlank(field.getValue())) {
            field.focus();
        }

        return form;
    }

    /**
     * Shows only the editors that suit the type of the attribute named by id. Without an id, an
     * entity or a matching attribute, the fields keep their current visibility.
     */
    final void updateDynamicProperties(StudioForm form, String id) {
        if (id == null || entity == null) {
            return;
        }

        Attribute attribute = entity.findAttributeByPath(id);
        if (attribute == null) {
            return;
        }

        // The eight type-specific editors; each one is shown if it is in visible and hidden
        // otherwise. Example: an id naming a DATE_TIME attribute leaves dateFormat, resolution and
        // showSeconds visible and hides mask, valueMode, cols, rows and maxLength. An attribute of
        // any other type, such as an association, hides all eight.
        List<String> all = new ArrayList<>(Arrays.asList(
                "mask", "valueMode", "cols", "rows", "maxLength", "dateFormat", "resolution", "showSeconds"
        ));
        List<String> visible = new ArrayList<>();

        AttributeType type = attribute.getType();
        if (type == AttributeTypes.STRING) {
            visible.addAll(Arrays.asList("mask", "valueMode", "rows", "cols", "maxLength"));
        } else if (type == AttributeTypes.DATE || type == AttributeTypes.DATE_TIME
                || type == AttributeTypes.TIME) {
            visible.addAll(Arrays.asList("dateFormat", "resolution", "showSeconds"));
        }

        FieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();
        for (String fieldId : all) {
            Field field = fieldGroup.getField(fieldId);
            container.setVisibleField(field, visible.contains(fieldId));
        }
    }

    @Override
    protected List<String> getKnownAttributes() {
        return knownAttributes;
    }

    public void setCodeNavigator(NavigationListener codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    @Override
    public void editProperty(Object object, Field field) {
        // editorInitialized stays false while the table is rebuilt and is set back to true once
        // loading is done.
        editorInitialized = false;

        this.field = field;
        properties.clear();

        app.addWindow(this);
        table.focus();

        FieldsValue fieldsValue = ((FieldsValue) object);

        // A new container on each call, so rows from a previous edit don't carry over. Every
        // property must be declared before setValue, because readField writes each of them; the
        // defaults are what a row holds until a value is written, e.g. visible and editable true.
        container = new ReorderableContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("requiredMessage", String.class, "");
        container.addContainerProperty("width", SizeValue.class, new SizeValue(""));
        container.addContainerProperty("column", Integer.class, null);
        container.addContainerProperty("mask", String.class, "");
        container.addContainerProperty("valueMode", String.class, "");
        container.addContainerProperty("rows", Integer.class, null);
        container.addContainerProperty("cols", Integer.class, null);
        container.addContainerProperty("maxLength", Integer.class, null);
        container.addContainerProperty("dateFormat", String.class, "");
        container.addContainerProperty("resolution", String.class, "");
        container.addContainerProperty("showSeconds", Boolean.class, false);
        container.addContainerProperty("link", Boolean.class, false);
        container.addContainerProperty("linkScreen", String.class, "");
        container.addContainerProperty("linkScreenOpenType", ScreenOpenType.class, null);
        container.addContainerProperty("linkInvoke", String.class, "");
        container.addContainerProperty("custom", Boolean.class, false);
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("editable", Boolean.class, true);
        container.addContainerProperty("optionsDatasource", String.class, "");
        container.addContainerProperty("datasource", String.class, "");
        container.addContainerProperty("required", Boolean.class, false);
        container.addContainerProperty("validator", ValidatorValue.class, null);
        container.addContainerProperty("other", String.class, "");
        // _ITEM_ keeps the FieldGroupField model behind each row, so writeItem updates that same
        // object and its children stay with it.
        container.addContainerProperty("_ITEM_", FieldGroupField.class, null);

        // Only the action column and the id are shown in the table; everything else is edited in
        // the form.
        table.setVisibleColumns(new Object[] {"_ACTIONS_", "id"});
        table.setColumnHeaders(new String[] {"", "id"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("id", 190);

        setValue(fieldsValue);

        // Selects the first row, if any, so the form opens on it.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        editorInitialized = true;
    }

    /**
     * Rebuilds a FieldsValue from the table rows, in table order.
     */
    protected FieldsValue buildValue() {
        FieldsValue newFieldsValue = new FieldsValue();
        FieldsValue fieldsValue = null;
        // Properties set on the group itself are copied unchanged; only the children are rebuilt
        // from the rows.
        if (field.getValue() instanceof FieldsValue) {
            fieldsValue = (FieldsValue) field.getValue();

            newFieldsValue.getProperties().putAll(fieldsValue.getProperties());
        }

        // Highest column used by any row with an id; rows without an id are left out of the result
        // altogether.
        int maxColumn = 0;
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);

            String id = getFieldId(item);
            int column = getFieldColumn(item);

            if (!Strings.isNullOrEmpty(id)) {
                maxColumn = Math.max(maxColumn, column);
            }
        }

        // sameColumns is false only when the old value was exactly one FieldGroupColumn; a single
        // column wrapper is then kept even though every row is in column 0.
        boolean sameColumns = fieldsValue == null || fieldsValue.getChildren().size() != 1 ||
                !(fieldsValue.getChildren().get(0) instanceof FieldGroupColumn);

        // Example: rows in columns 0 and 2 give maxColumn 2 and three columns, with the middle one
        // empty. Rows all in column 0 with an old flat value give a flat list.
        if (maxColumn > 0 || !sameColumns) {
            for (int iColumn = 0; iColumn <= maxColumn; iColumn++) {

                FieldGroupColumn fieldGroupCol = new FieldGroupColumn();
                newFieldsValue.getChildren().add(fieldGroupCol);
                // Column attributes are restored by index; a column beyond those that were read is
                // written without id, width, flex or fieldCaptionWidth.
                if (iColumn < columnAttributes.size()) {
                    Map<String, Object> map = columnAttributes.get(iColumn);
                    fieldGroupCol.setPropertyValue("id", map.get("id"));
                    fieldGroupCol.setPropertyValue("width", map.get("width"));
                    fieldGroupCol.setPropertyValue("flex", map.get("flex"));
                    fieldGroupCol.setPropertyValue("fieldCaptionWidth", map.get("fieldCaptionWidth"));
                }

                // Each pass scans every row and keeps those in this column, so the order inside a
                // column follows the table order.
                for (Object itemId : container.getItemIds()) {
                    Item item = container.getItem(itemId);

                    String id = getFieldId(item);
                    Integer column = getFieldColumn(item);

                    if (!Strings.isNullOrEmpty(id) && column == iColumn) {
                        FieldGroupField fieldGroupField = writeItem(item);
                        fieldGroupCol.getChildren().add(fieldGroupField);
                    }
                }
            }
        } else {
            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);

                if (!Strings.isNullOrEmpty(getFieldId(item))) {
                    FieldGroupField fieldGroupField = writeItem(item);
                    newFieldsValue.getChildren().add(fieldGroupField);
                }
            }
        }

        // Widths are compacted only when there is no ancestor model; otherwise field widths are
        // written as entered.
        if (ancestorValue == null) {
            optimizeWidth(newFieldsValue);
        }

        return newFieldsValue;
    }

    /**
     * Moves a width shared by every field onto their column. Example: flat fields that all have
     * "200px" become one FieldGroupColumn with width "200px", and their own widths become "". A
     * single flat field, or a flat list with differing widths, stays flat. Existing columns are
     * each handled in place, and their result is ignored.
     */
    private void optimizeWidth(FieldsValue fieldsValue) {
        List<ValueModel> children = fieldsValue.getChildren();
        int columnCount = children.size();
        if (columnCount > 0) {
            if (children.get(0) instanceof FieldGroupField  && columnCount > 1) {
                FieldGroupColumn column = new FieldGroupColumn();
                column.getChildren().addAll(children);
                boolean changed = changeFieldsWidth(column);
                if (changed) {
                    fieldsValue.getChildren().clear();
                    fieldsValue.getChildren().add(column);
                }
            } else if (children.get(0) instanceof FieldGroupColumn) {
                for (ValueModel child : children) {
                    changeFieldsWidth((FieldGroupColumn) child);
                }
            }
        }
    }

    /**
     * Returns true only when the column has fields and every one has the first field's non-empty
     * width; that width is then moved to the column and set to "" on each field. Otherwise, if any
     * field has a width, the column's width is set to "". With no widths anywhere the column is
     * left alone. Example: "100px" and "100px" give true; "100px" and null give false.
     */
    private boolean changeFieldsWidth(FieldGroupColumn column) {
        List<ValueModel> fields = column.getChildren();
        boolean same = false;
        if (fields.size() > 0) {
            same = true;
            String firstWidth = (String) fields.get(0).getPropertyValue("width");
            if (!Strings.isNullOrEmpty(firstWidth)) {
                for (ValueModel field : fields) {
                    // Each child is cast to FieldGroupField, so the column must hold only fields.
                    String width = (String) (((FieldGroupField) field).getPropertyValue("width"));
                    if (width == null || !width.equals(firstWidth)) {
                        same = false;
                        break;
                    }
                }
            } else {
                same = false;
            }
            if (same) {
                setWidthToAllFields(fields, "width", "");
                column.setPropertyValue("width", firstWidth);
            } else if (hasAnyFieldWidth(fields)) {
                column.setPropertyValue("width", "");
            }
        }
        return same;
    }

    /**
     * True as soon as one field has a non-null, non-empty width.
     */
    private boolean hasAnyFieldWidth(List<ValueModel> fields) {
        for (ValueModel field : fields) {
            if (!Strings.isNullOrEmpty((String) field.getPropertyValue("width"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The second parameter is the property name and the third is the value written to every field.
     */
    private void setWidthToAllFields(List<ValueModel> fields, String width, String newWidth) {
        for (ValueModel field : fields) {
            field.setPropertyValue(width, newWidth);
        }
    }

    /**
     * Fills the table from a FieldsValue and records its ancestor model and column attributes.
     * Rows get item ids 0, 1, 2 and so on across all columns; fields inside the n-th
     * FieldGroupColumn get column n, and flat fields get column 0.
     */
    private void setValue(FieldsValue fieldsValue) {
        container.removeAllItems();
        // Both are cleared so a reload doesn't add to the previous value's rows or columns.
        columnAttributes.clear();
        if (fieldsValue != null) {
            ancestorValue = fieldsValue.getAncestorModel();

            int id = 0;
            int columnNo = 0;
            for (ValueModel childValue : fieldsValue.getChildren()) {

                if (childValue instanceof FieldGroupColumn) {
                    FieldGroupColumn col = (FieldGroupColumn) childValue;
                    String colWidth = (String) col.getPropertyValue("width");
                    for (ValueModel innerChild : col.getChildren()) {
                        FieldGroupField fieldGroupField = (FieldGroupField) innerChild;

                        String fieldWidth = (String) fieldGroupField.getPropertyValue("width");
                        // Only for an inherited column, its width fills in for fields without
                        // their own. Example: inherited column "300px" and a field with no width
                        // give a row width of "300px"; a field's own "100px" is kept.
                        if (col.getInheritanceState() == InheritanceState.INHERITED &&
                                !Strings.isNullOrEmpty(colWidth) && Strings.isNullOrEmpty(fieldWidth)) {
                            fieldWidth = colWidth;
                        }

                        id = readField(id, fieldGroupField, columnNo, fieldsValue, fieldWidth);
                    }

                    // Read after the column's fields; the map ends up at index columnNo because
                    // columns are appended in the same order as the counter advances.
                    readColumnAttributes(col);

                    columnNo++;
                } else if (childValue instanceof FieldGroupField) {
                    FieldGroupField fieldGroupField = (FieldGroupField) childValue;
                    id = readField(id, fieldGroupField, 0, fieldsValue, (String)childValue.getPropertyValue("width"));
                }
            }

        }
    }

    /**
     * Snapshot of the column's four attributes; a value is null when the column lacks it.
     */
    private void readColumnAttributes(FieldGroupColumn col) {
        Map<String, Object> props = new HashMap<>();
        props.put("width", col.getPropertyValue("width"));
        props.put("id", col.getPropertyValue("id"));
        props.put("flex", col.getPropertyValue("flex"));
        props.put("fieldCaptionWidth", col.getPropertyValue("fieldCaptionWidth"));

        columnAttributes.add(props);
    }

    /**
     * Adds one container row with item id id for the field and returns id + 1 for the next row.
     * The width comes from size, which the caller may have replaced with the column's width, not
     * from the field itself.
     */
    private int readField(int id, FieldGroupField field, int columnNo, FieldsValue fieldsValue,
                          @Nullable String size) {

        Item item = container.addItem(id);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), field);
        FormHelper.setPropertyValue(item.getItemProperty("id"), field.getId());
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty(
                (String) field.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("description"), Strings.nullToEmpty(
                (String) field.getPropertyValue("description")));
        FormHelper.setPropertyValue(item.getItemProperty("requiredMessage"), Strings.nullToEmpty(
                (String) field.getPropertyValue("requiredMessage")));

        FormHelper.setPropertyValue(item.getItemProperty("width"), Strings.nullToEmpty(size));

        FormHelper.setPropertyValue(item.getItemProperty("column"), columnNo);
        // Boolean.valueOf is true only for "true" in any letter case, so an unset or other value
        // gives false, e.g. custom unset leads to false.
        FormHelper.setPropertyValue(item.getItemProperty("custom"),
                Boolean.valueOf((String) field.getPropertyValue("custom")));

        initRequiredField(item, id, field, fieldsValue);

        // visible and editable default the other way: an unset or empty value gives true, while
        // any text other than "true", such as "false", gives false.
        String visible = Strings.emptyToNull((String) field.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"),
                visible == null || Boolean.valueOf(visible));
        String editable = Strings.emptyToNull((String) field.getPropertyValue("editable"));
        FormHelper.setPropertyValue(item.getItemProperty("editable"),
                editable == null || Boolean.valueOf(editable));
        FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"), Strings.nullToEmpty(
                (String) field.getPropertyValue("optionsDatasource")));
        FormHelper.setPropertyValue(item.getItemProperty("datasource"), Strings.nullToEmpty(
                (String) field.getPropertyValue("datasource")));
        // Ints.tryParse returns null for empty or non-numeric text, so "", "abc" or an unset value
        // leave the integer column null, while "5" gives 5.
        FormHelper.setPropertyValue(item.getItemProperty("cols"), Ints.tryParse(Strings.nullToEmpty(
                (String) field.getPropertyValue("cols"))));
        FormHelper.setPropertyValue(item.getItemProperty("rows"), Ints.tryParse(Strings.nullToEmpty(
                (String) field.getPropertyValue("rows"))));
        FormHelper.setPropertyValue(item.getItemProperty("maxLength"), Ints.tryParse(Strings.nullToEmpty(
                (String) field.getPropertyValue("maxLength"))));
        FormHelper.setPropertyValue(item.getItemProperty("mask"), Strings.nullToEmpty(
                (String) field.getPropertyValue("mask")));

        FormHelper.setPropertyValue(item.getItemProperty("valueMode"), Strings.nullToEmpty(
                (String) field.getPropertyValue("valueMode")));
        FormHelper.setPropertyValue(item.getItemProperty("dateFormat"), Strings.nullToEmpty(
                (String) field.getPropertyValue("dateFormat")));
        FormHelper.setPropertyValue(item.getItemProperty("resolution"), Strings.nullToEmpty(
                (String) field.getPropertyValue("resolution")));
        FormHelper.setPropertyValue(item.getItemProperty("showSeconds"),
                Boolean.valueOf((String) field.getPropertyValue("showSeconds")));
        FormHelper.setPropertyValue(item.getItemProperty("link"),
                Boolean.valueOf((String) field.getPropertyValue("link")));
        FormHelper.setPropertyValue(item.getItemProperty("linkScreen"), Strings.nullToEmpty(
                (String) field.getPropertyValue("linkScreen")));
        FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"), Strings.nullToEmpty(
                (String) field.getPropertyValue("linkInvoke")));

        String screenOpenType = (String) field.getPropertyValue("linkScreenOpenType");
        item.getItemProperty("linkScreenOpenType").setValue(ScreenOpenType.fromString(screenOpenType));

        // Only the first ValidatorValue child is shown in the row.
        ValidatorValue validator = getValidator(field);
        FormHelper.setPropertyValue(item.getItemProperty("validator"), validator);

        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(field));

        id++;
        return id;
    }

    /**
     * Decides by the group's datasource, not the field's own. It finds the screen datasource whose
     * id equals the group's "datasource" and asks its entity whether the attribute named by the
     * field id through getAttribute is mandatory. Any missing step gives false: a blank id, an
     * unknown datasource, no entity or no attribute.
     */
    private boolean isMandatoryItem(FieldsValue fieldsValue, FieldGroupField groupField) {
        String datasourceId = (String) fieldsValue.getPropertyValue("datasource");
        if (StringUtils.isBlank(datasourceId)) {
            return false;
        }

        Datasource datasource = null;
        // The raw List cast views the screen's datasources as Datasource; only getDatasources is
        // searched here.
        for (Datasource ds : (List<Datasource>) (List) screen.getDatasources()) {
            if (ds.getId().equals(datasourceId)) {
                datasource = ds;
                break;
            }
        }
        if (datasource == null) {
            return false;
        }

        Entity entity = datasource.getEntity();
        if (entity != null) {
            Attribute attribute = entity.getAttribute(groupField.getId());
            return attribute != null && attribute.isMandatory();
        }

        return false;
    }

    /**
     * Sets the row's required flag, locking it for attributes that are mandatory in the entity.
     */
    private void initRequiredField(Item item, int id, FieldGroupField groupField, FieldsValue fieldsValue) {
        Property requiredProp = item.getItemProperty("required");
        // The lock is lifted first because a read-only property rejects setValue.
        requiredProp.setReadOnly(false);

        if (isMandatoryItem(fieldsValue, groupField)) {
            // A mandatory attribute forces required to true and locks it; writeItem sees the lock
            // and leaves "required" out of the model.
            FormHelper.setPropertyValue(requiredProp, true);
            requiredProp.setReadOnly(true);
        } else {
            // Otherwise the stored text decides: "true" gives true, and an unset value gives
            // false.
            FormHelper.setPropertyValue(requiredProp, Boolean.valueOf(
                    ((String) groupField.getPropertyValue("required"))));
        }
    }

    /**
     * Returns the first ValidatorValue child of the model, or null when there is none.
     */
    private ValidatorValue getValidator(ValueModel field) {
        for (ValueModel child : field.getChildren()) {
            if (child instanceof ValidatorValue) {
                return (ValidatorValue) child;
            }
        }
        return null;
    }

    @Override
    protected void commit() {
        if (!commitFields()) {
            return;
        }

        FormHelper.setPropertyValue(field, buildValue());
        close();
    }

    /**
     * Rows with an empty column count as column 0, so buildValue places them in the first column.
     */
    private int getFieldColumn(Item item) {
        Integer column = (Integer) item.getItemProperty("column").getValue();
        if (column == null) {
            column = 0;
        }

        return column;
    }

    private String getFieldId(Item item) {
        return (String) item.getItemProperty("id").getValue();
    }

    @Override
    protected FieldGroupField writeItem(Item item) {
        FieldGroupField field = (FieldGroupField) item.getItemProperty("_ITEM_").getValue();
        // Clearing first means that an attribute not written below is left out unless
        // writeOtherAttributes adds it from the "other" text.
        field.getProperties().clear();

        field.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("caption", item, field, null);
        writeProperty("description", item, field, null);
        writeProperty("requiredMessage", item, field, null);

        // Width is stored as text; a null row value, an empty one, or a SizeValue equal to
        // SIZE_AUTO leaves the attribute null.
        Object widthObject = item.getItemProperty("width").getValue();
        String width = Strings.emptyToNull(ObjectUtils.toString(widthObject));
        if (widthObject == null || widthObject instanceof SizeValue && SizeValue.SIZE_AUTO.equals(widthObject)) {
            width = null;
        }
        field.setPropertyValue("width", width);
        writeProperty("custom", item, field, false);

        // Skipped when the property is locked, so a mandatory attribute leaves "required" unset in
        // the model.
        if (!item.getItemProperty("required").isReadOnly()) {
            writeProperty("required", item, field, false);
        }
        writeProperty("visible", item, field, true);
        writeProperty("editable", item, field, true);
        writeProperty("optionsDatasource", item, field, null);
        writeProperty("datasource", item, field, null);
        writeProperty("mask", item, field, null);
        writeProperty("valueMode", item, field, null);
        writeProperty("rows", item, field, null);
        writeProperty("cols", item, field, null);
        writeProperty("maxLength", item, field, null);
        writeProperty("dateFormat", item, field, null);
        writeProperty("resolution", item, field, null);
        writeProperty("showSeconds", item, field, false);
        writeProperty("link", item, field, false);
        writeProperty("linkScreen", item, field, null);
        writeProperty("linkInvoke", item, field, null);
        writeProperty("linkScreenOpenType", item, field, null);

        ValidatorValue newValidator = (ValidatorValue) item.getItemProperty("validator").getValue();
        ValidatorValue oldValidator = getValidator(field);

        // The row's validator is attached only when the model has none yet; an existing
        // ValidatorValue child is kept as it is.
        if (newValidator != null && oldValidator == null) {
            field.getChildren().add(newValidator);
        }

        // The "other" text is written last, after the fixed properties.
        String extra = (String)item.getItemProperty("other").getValue();
        writeOtherAttributes(extra, field);

        return field;
    }

    /**
     * The handler opens a ValidatorEditor on the row's current validator; the window is shown only
     * when editValidator returns true. On close, a non-null result replaces the row's validator,
     * and a null result leaves it unchanged.
     */
    private ObjectPropertyHandler createValidatorHandler(final Item item) {

        return new ObjectPropertyHandler() {
            @Override
            public void editProperty(Object object, Field field) {
                ValidatorValue validatorValue = (ValidatorValue)
                        item.getItemProperty("validator").getValue();

                final ValidatorEditor editor = new ValidatorEditor(app);
                if (editor.editValidator(validatorValue)) {
                    app.addWindow(editor);
                    editor.focus();
                }

                // The close listener is added whether or not the window was shown.
                editor.addCloseListener(new Window.CloseListener() {
                    @Override
                    public void windowClose(Window.CloseEvent closeEvent) {
                        ValidatorValue newValidator = editor.getValue();
                        if (newValidator != null) {
                            FormHelper.setPropertyValue(item.getItemProperty("validator"),
                                    newValidator);
                        }
                    }
                });
            }
        };
    }

    /**
     * Fills the selectDs popup with datasource ids, passing the list size and the message for an
     * empty list; nothing is done unless that button is a PopupButton.
     */
    protected void initDatasource(PickerField pickerField, boolean onlyCollections) {
        ListSelect listSelect = createListSelect(onlyCollections);

        Button button = pickerField.getActionButton("selectDs");
        if (button instanceof PopupButton) {
            initListSelect(pickerField, (PopupButton) button, listSelect, listSelect.size(),
                    msg.getMessage("noSuitableDatasources"));
        }
    }

    /**
     * Same as above for a PropertyField, whose popup button is taken directly.
     */
    protected void initDatasource(PropertyField propertyField, boolean onlyCollections) {
        ListSelect listSelect = createListSelect(onlyCollections);

        initListSelect(propertyField, propertyField.getPopupButton(), listSelect, listSelect.size(),
                msg.getMessage("noSuitableDatasources"));
    }

    /**
     * Lists the ids of all screen datasources, or only collection datasources when onlyCollections
     * is true; an empty selection is not allowed.
     */
    private ListSelect createListSelect(boolean onlyCollections) {
        final ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);

        for (Datasource ds : (List<Datasource>) (List) screen.getAllDatasources()) {
            if (!onlyCollections || ds.isCollection()) {
                listSelect.addItem(ds.getId());
            }
        }
        return listSelect;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        FieldGroupField field = new FieldGroupField();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), field);
        return item;
    }

    /**
     * Action with id selectDs, which initDatasource looks up to attach the datasource list; the
     * choice is made in the popup, so the click handler has nothing to do.
     */
    static class SelectDsAction extends PickerField.Action {

        public SelectDsAction() {
            super("selectDs");
            setPopup(true);
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, PickerField source) {
            // do nothing
        }
    }

    /**
     * Creates a collection datasource for the association behind the row's id and puts its id into
     * the options picker. It holds the form's row item and the editor, whose msg, app, entity and
     * screen it uses.
     */
    static class CreateOptionDsAction extends PickerField.Action {

        private Item item;
        final FieldGroupFieldsEditor editor;

        public CreateOptionDsAction(FieldGroupFieldsEditor editor, Item item) {
            super("createOptionDs");

            this.editor = editor;

            this.item = item;
            setIcon(FontAwesome.PLUS);
            setDescription(editor.msg.getMessage("CreateOptionDsAction.caption"));
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, PickerField source) {
            // Checks run in order and stop at the first failure with a tray message: empty id, no
            // entity, no attribute at that path, then an attribute whose type is not an entity.
            String id = ObjectUtils.toString(item.getItemProperty("id").getValue());
            if (StringUtils.isBlank(id)) {
                ((FieldGroupFieldsEditor) editor).app.showTrayMessage(editor.msg.getMessage("CreateOptionDsAction.emptyId"));
                return;
            }

            if (editor.entity == null) {
                ((FieldGroupFieldsEditor) editor).app.showTrayMessage(editor.msg.getMessage("CreateOptionDsAction.entityNotFound"));
                return;
            }

            Attribute attr = editor.entity.findAttributeByPath(id);
            if (attr == null) {
                ((FieldGroupFieldsEditor) editor).app.showTrayMessage(editor.msg.getMessage("CreateOptionDsAction.attrNotFound",
                        new Object[] {id, editor.entity.getFqn()}));
                return;
            }

            if (!(attr.getType() instanceof Entity)) {
                ((FieldGroupFieldsEditor) editor).app.showTrayMessage(editor.msg.getMessage("CreateOptionDsAction.attrNotAssociation",
                        new Object[] {id}));
                return;
            }

            Entity entity = (Entity) attr.getType();

            // The picker's own value becomes the new id when it is not blank; otherwise the id is
            // built from the attribute path with CommonUtils.toIdentifier plus "Ds".
            String dsId = ObjectUtils.toString(source.getValue(), null);
            if (StringUtils.isBlank(dsId)) {
                dsId = CommonUtils.toIdentifier(id, null) + "Ds";
            }

            // checkExistDs returns true when the id is free; an existing datasource with the same
            // id in any letter case stops creation.
            if (!checkExistDs(dsId)) {
                ((FieldGroupFieldsEditor) editor).app.showTrayMessage(editor.msg.getMessage("CreateOptionDsAction.dsAlreadyExist",
                        new Object[] {dsId}));
                return;
            }

            // Constructed with "collectionDatasource", the "_minimal" view and a query over all
            // instances of the entity, e.g. an entity named Order gives "select e from Order e".
            Datasource datasource = new Datasource("collectionDatasource");
            datasource.setEntity(entity);
            datasource.setEntityClassName(entity.getFqn());
            datasource.setId(dsId);
            datasource.setViewName("_minimal");

            datasource.setQuery("select e from " + entity.getName() + " e");

            // Added to getDatasources, while the duplicate check searched getAllDatasources.
            editor.screen.getDatasources().add(datasource);

            // initDatasource then rebuilds the popup list so that it includes the new datasource.
            source.setValue(dsId);
            editor.initDatasource(source, true);

            ((FieldGroupFieldsEditor) editor).app.showTrayMessage(editor.msg.getMessage("CreateOptionDsAction.dsWasCreated",
                    new Object[] {dsId}));
        }

        /**
         * Case-insensitive; returns true only when no datasource from getAllDatasources has this
         * id.
         */
        private boolean checkExistDs(String dsId) {
            for (Datasource datasource : (List<Datasource>) (List) editor.screen.getAllDatasources()) {
                if (dsId.equalsIgnoreCase(datasource.getId())) {
                    return false;
                }
            }

            return true;
        }
    }
}
