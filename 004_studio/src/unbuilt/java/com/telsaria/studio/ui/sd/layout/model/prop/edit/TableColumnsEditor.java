/*
 * Provides a dialog for a table's column list, backed by a `ReorderableContainer` holding one item
 * per column. `editProperty` rebuilds the container and loads it from a `TableColumns` value
 * through `setValue` and `readColumn`. `createPropertiesForm` builds a form bound to the selected
 * row. `commit` runs `validate`, rebuilds the value through `buildValue` and `writeItem`, stores
 * it in the edited field and closes. Each row keeps its original `TableColumn` object, so children
 * such as a formatter survive editing. `setGrouping` and `setCodeNavigator` must be called before
 * `editProperty` and form creation, because both read the stored flags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.util.ReorderableContainer;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class TableColumnsEditor extends PropertyValueEditorWithSplit {

    /**
     * Attributes with their own form fields. Returned by `getKnownAttributes`, so they are kept
     * apart from the free-form "other" text.
     */
    private static final List<String> knownAttributes = Arrays.asList(
            "id",
            "caption",
            "description",
            "visible",
            "editable",
            "sortable",
            "collapsed",
            "width",
            "maxTextLength",
            "align",
            "link",
            "linkScreen",
            "linkInvoke",
            "linkScreenOpenType",
            "generator");

    /**
     * The property field given to `editProperty`. `commit` writes the rebuilt columns into it, so
     * `commit` is only valid after `editProperty`.
     */
    private Field field;
    /**
     * Controls whether the container gets a "group" property, whether the group checkbox appears,
     * and whether group children are read and written. It must not change while the dialog is
     * open.
     */
    private boolean grouping;
    /**
     * Passed to the generator and link-invoke action fields each time a form is built.
     */
    private NavigationListener codeNavigator;

    private LocMessageEditor messageEditor;
    /**
     * Decided once per editor from the project's base group. It gates reading and writing of the
     * column description.
     */
    private final boolean PLATFORM_5_6_plus;

    public TableColumnsEditor(App app, LocMessageEditor messageEditor, Project project) {
        super(app, "Columns");
        this.messageEditor = messageEditor;
        PLATFORM_5_6_plus = ProjectGroups.isPlatform56Plus(project.getBaseProjectsGroup());
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);

        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();
        // The entity is looked up only once and reused by later forms and by
        // `GeneratorNavigateAction`.
        if (entity == null) {
            entity = findEntity(component);
        }

        // id
        PropertyAutocompleteField idField = fieldGroup.buildAndBind("id", "id", PropertyAutocompleteField.class);
        ComponentIds.assignId(idField, "COLUMN_EDITOR_ID_FIELD");
        idField.setRequired(true);
        idField.setRequiredError("Field id is required");

        initIdField(idField);

        container.addField(idField);

        // align
        ComboBox alignBox = fieldGroup.buildAndBind("align", "align", ComboBox.class);
        alignBox.addItems("LEFT", "CENTER", "RIGHT");
        container.addField(alignBox);

        // caption
        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        container.addField(captionField);

        // collapsed
        CheckBox collapsedBox = fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class);
        container.addField(collapsedBox);

        // description
        LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField, messageEditor);
        container.addField(descriptionField);

        // editable
        CheckBox editableBox = fieldGroup.buildAndBind("editable", "editable", CheckBox.class);
        container.addField(editableBox);

        // formatter
        TextField formatterField = fieldGroup.buildAndBind("formatter", "formatter", TextField.class);
        container.addField(formatterField);

        // generator
        ActionField generatorField = fieldGroup.buildAndBind("generator", "generator", ActionField.class);
        generatorField.setCodeNavigator(codeNavigator);
        // The action receives this editor and the id field so it can derive a generator name and
        // commit the dialog.
        generatorField.setAction(new GeneratorNavigateAction(this, generatorField, idField));
        container.addField(generatorField);

        // group
        if (grouping) {
            CheckBox groupBox = fieldGroup.buildAndBind("group", "group", CheckBox.class);
            container.addField(groupBox);
        }

        // link
        CheckBox linkBox = fieldGroup.buildAndBind("link", "link", CheckBox.class);
        // Later toggles of link pass false as the last argument, while the initial call below
        // passes true.
        linkBox.addValueChangeListener(event -> updateLinkField(form, (Boolean) event.getProperty().getValue(), false));
        container.addField(linkBox);

        // linkInvoke
        ActionField linkInvokeField = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", ActionField.class);
        initLinkInvokeField(linkInvokeField, codeNavigator);
        container.addField(linkInvokeField);

        // linkScreen
        ComboBox linkScreenBox = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
        initScreenField(linkScreenBox);
        container.addField(linkScreenBox);


        // linkScreenOpenType
        ComboBox linkScreenOpenTypeBox = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType", ComboBox.class);
        linkScreenOpenTypeBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        linkScreenOpenTypeBox.setNullSelectionAllowed(true);
        container.addField(linkScreenOpenTypeBox);

        // maxTextLength
        TextField maxTextLengthField = fieldGroup.buildAndBind("maxTextLength", "maxTextLength", TextField.class);
        container.addField(maxTextLengthField);

        // sortable
        CheckBox sortableBox = fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class);
        container.addField(sortableBox);

        // visible
        CheckBox visibleBox = fieldGroup.buildAndBind("visible", "visible", CheckBox.class);
        container.addField(visibleBox);

        // width
        TextField widthField = fieldGroup.buildAndBind("width", "width", TextField.class);
        container.addField(widthField);

        // other
        CodeEditor otherEditor = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        otherEditor.setStyleName("editor-extra-theme");
        otherEditor.setHeight(90, Sizeable.Unit.PIXELS);
        otherEditor.setMode(AceMode.properties);
        otherEditor.setShowGutter(false);
        otherEditor.setHighlightActiveLine(false);
        otherEditor.setHandleTabKey(false);
        container.addField(otherEditor, Alignment.TOP_LEFT);

        // Runs once after all link-related fields are bound, using the loaded link value.
        updateLinkField(form, (Boolean) linkBox.getValue(), true);

        // A new row has an empty id, so focus goes straight to the required id field.
        if (StringUtils.isBlank(idField.getValue())) {
            idField.focus();
        }

        return form;
    }

    public void setCodeNavigator(NavigationListener codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return knownAttributes;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    /**
     * Rebuilds the model in container order, skipping rows whose id is empty. With grouping on,
     * every grouped row goes into one `TableGroup`. That group is added to the children at the
     * position of the first grouped row. Example: rows a(grouped), b, c(grouped) give [group(a,
     * c), b].
     */
    protected TableColumns buildValue() {
        TableColumns columns = new TableColumns();
        TableGroup group = null;
        for (Object id : container.getItemIds()) {
            Item item = container.getItem(id);
            String artifactId = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(artifactId)) {
                // The cast unboxes the group flag. The container default of false keeps it
                // non-null.
                if (grouping && (Boolean) item.getItemProperty("group").getValue()) {
                    if (group == null) {
                        group = new TableGroup();
                        columns.getChildren().add(group);
                    }
                    TableColumn column = writeItem(item);
                    group.getChildren().add(column);
                } else {
                    TableColumn column = writeItem(item);
                    columns.getChildren().add(column);
                }
            }
        }

        return columns;
    }

    /**
     * Commits the form fields first and stops if they fail. It then rejects the first repeated
     * non-empty id. Example: two rows with id "name" show "Duplicated column: name" and return
     * false. Empty ids are ignored here, and `buildValue` drops them.
     */
    protected boolean validate() {
        if (!commitFields()) {
            return false;
        }

        Set<String> ids = new HashSet<>();
        for (Object id : container.getItemIds()) {
            Item item = container.getItem(id);
            String idStr = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(idStr)) {
                if (ids.contains(idStr)) {
                    app.showTrayMessage("Duplicated column: " + idStr);
                    return false;
                } else {
                    ids.add(idStr);
                }
            }
        }

        return true;
    }

    /**
     * Refills the container from a model. Item ids are consecutive integers from 0, assigned by
     * `readColumn`. Group children come first when grouping is on, then the top-level columns.
     */
    private void setValue(TableColumns columns) {
        container.removeAllItems();
        // Remembers the ancestor model of the edited value.
        ancestorValue = columns.getAncestorModel();
        int i = 0;
        if (grouping) {
            TableGroup group = columns.getGroup();
            if (group != null) {
                for (ValueModel child : group.getChildren()) {
                    i = readColumn(i, (TableColumn) child, true);
                }
            }
        }
        for (ValueModel child : columns.getChildren()) {
            // The `instanceof` check skips non-column children such as the group itself, whose
            // members were read above.
            if (child instanceof TableColumn) {
                i = readColumn(i, (TableColumn) child, false);
            }
        }
    }

    @Override
    public void editProperty(Object value, Field field) {
        editorInitialized = false;
        this.field = field;
        properties.clear();
        app.addWindow(this);
        table.focus();

        container = new ReorderableContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("id", String.class, "");
        if (grouping) {
            container.addContainerProperty("group", Boolean.class, false);
        }
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("editable", Boolean.class, false);
        container.addContainerProperty("sortable", Boolean.class, true);
        container.addContainerProperty("collapsed", Boolean.class, false);
        // Integer properties default to null, meaning "no value", which `readColumn` also produces
        // for empty or non-numeric text.
        container.addContainerProperty("width", Integer.class, null);
        container.addContainerProperty("formatter", String.class, "");
        container.addContainerProperty("other", String.class, "");
        container.addContainerProperty("generator", String.class, "");
        container.addContainerProperty("align", String.class, "");
        container.addContainerProperty("maxTextLength", Integer.class, null);
        container.addContainerProperty("link", Boolean.class, false);
        container.addContainerProperty("linkScreen", String.class, "");
        container.addContainerProperty("linkInvoke", String.class, "");
        container.addContainerProperty("linkScreenOpenType", ScreenOpenType.class, null);
        // Holds the `TableColumn` model object behind each row. `writeItem` updates that object in
        // place instead of creating a new one.
        container.addContainerProperty("_ITEM_", TableColumn.class, null);

        // The table lists only the actions column and the id. All other properties are edited in
        // the form.
        table.setVisibleColumns("_ACTIONS_", "id");
        table.setColumnHeaders("", "id");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("id", 190);
        // The value is cast without a check, so `editProperty` expects a `TableColumns` instance.
        setValue((TableColumns) value);

        // Selects the first row, if any, so the dialog opens with a column chosen.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
        editorInitialized = true;
    }

    /**
     * Adds one container item with id `i` for the column and returns `i + 1` as the next free id.
     * String attributes are converted to typed item properties.
     */
    private int readColumn(int i, TableColumn column, boolean inGroup) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);
        FormHelper.setPropertyValue(item.getItemProperty("id"), column.getId());
        if (grouping) {
            FormHelper.setPropertyValue(item.getItemProperty("group"), inGroup);
        }
        FormHelper.setPropertyValue(item.getItemProperty("caption"),
                Strings.nullToEmpty((String) column.getPropertyValue("caption")));
        // The description attribute is read only for 5.6+ platforms, matching `writeItem`.
        if (PLATFORM_5_6_plus) {
            FormHelper.setPropertyValue(item.getItemProperty("description"),
                    Strings.nullToEmpty((String) column.getPropertyValue("description")));
        }

        // Visible and sortable count as true when the attribute is missing or empty. Otherwise
        // `Boolean.valueOf` decides, ignoring case, so "FALSE" gives false and any other text but
        // "true" also gives false.
        String visible = Strings.emptyToNull((String) column.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"),
                visible == null || Boolean.valueOf(visible));

        String sortable = Strings.emptyToNull((String) column.getPropertyValue("sortable"));
        FormHelper.setPropertyValue(item.getItemProperty("sortable"),
                sortable == null || Boolean.valueOf(sortable));

        // Editable and collapsed default to false, since `Boolean.valueOf(null)` is false.
        String editable = Strings.emptyToNull((String) column.getPropertyValue("editable"));
        FormHelper.setPropertyValue(item.getItemProperty("editable"),
                Boolean.valueOf(editable));

        String collapsed = Strings.emptyToNull((String) column.getPropertyValue("collapsed"));
        FormHelper.setPropertyValue(item.getItemProperty("collapsed"),
                Boolean.valueOf(collapsed));

        // `Ints.tryParse` returns null instead of throwing. Example: "120" gives 120, while "" or
        // "50%" gives null.
        FormHelper.setPropertyValue(item.getItemProperty("width"),
                Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("width"))));

        FormHelper.setPropertyValue(item.getItemProperty("align"),
                Strings.nullToEmpty((String) column.getPropertyValue("align")));

        FormHelper.setPropertyValue(item.getItemProperty("maxTextLength"),
                Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("maxTextLength"))));

        FormHelper.setPropertyValue(item.getItemProperty("link"),
                Boolean.valueOf((String) column.getPropertyValue("link")));

        FormHelper.setPropertyValue(item.getItemProperty("linkScreen"),
                Strings.nullToEmpty((String) column.getPropertyValue("linkScreen")));

        FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"),
                Strings.nullToEmpty((String) column.getPropertyValue("linkInvoke")));

        // Set directly rather than through `FormHelper`, converting the stored text with
        // `ScreenOpenType.fromString`.
        String screenOpenType = (String) column.getPropertyValue("linkScreenOpenType");
        item.getItemProperty("linkScreenOpenType").setValue((ScreenOpenType.fromString(screenOpenType)));

        // Only the first formatter child's class is shown. Without a formatter the property keeps
        // its "" default.
        FormatterValue formatter = getFormatter(column);
        if (formatter != null) {
            FormHelper.setPropertyValue(item.getItemProperty("formatter"),
                    Strings.nullToEmpty((String) formatter.getPropertyValue("class")));
        }
        // Attributes outside the known list go into the free-form text edited in the "other"
        // editor.
        FormHelper.setPropertyValue(item.getItemProperty("other"),
                readOtherAttributes(column));
        FormHelper.setPropertyValue(item.getItemProperty("generator"),
                Strings.nullToEmpty((String) column.getPropertyValue("generator")));
        i++;
        return i;
    }

    @Override
    protected void commit() {
        if (validate()) {
            field.setValue(buildValue());

            close();
        }
    }

    /**
     * Returns the first `FormatterValue` child, or null when the column has none.
     */
    private FormatterValue getFormatter(ValueModel value) {
        FormatterValue formatter = null;
        for (ValueModel child : value.getChildren()) {
            if (child instanceof FormatterValue) {
                formatter = (FormatterValue) child;
                break;
            }
        }
        return formatter;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        TableColumn column = new TableColumn();
        item.getItemProperty("_ITEM_").setValue(column);
        return item;
    }

    @Override
    protected TableColumn writeItem(Item item) {
        TableColumn column = (TableColumn) item.getItemProperty("_ITEM_").getValue();
        column.getProperties().clear();

        // The id is set directly, with no default.
        column.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("caption", item, column, null);
        if (PLATFORM_5_6_plus) {
            writeProperty("description", item, column, null);
        }

        // The defaults passed here match the container defaults for these booleans: visible true,
        // editable false, sortable true, collapsed false, link false.
        writeProperty("visible", item, column, true);
        writeProperty("editable", item, column, false);
        writeProperty("sortable", item, column, true);
        writeProperty("collapsed", item, column, false);
        writeProperty("width", item, column, null);
        writeProperty("align", item, column, null);
        writeProperty("maxTextLength", item, column, null);
        writeProperty("link", item, column, false);
        writeProperty("linkScreen", item, column, null);
        writeProperty("linkInvoke", item, column, null);
        writeProperty("linkScreenOpenType", item, column, null);
        writeProperty("generator", item, column, null);

        // A non-empty formatter class creates or updates a formatter child. An empty one removes
        // an existing child. Example: clearing "MyFormatter" deletes the formatter element.
        FormatterValue formatter = getFormatter(column);
        String formatterStr = (String) item.getItemProperty("formatter").getValue();
        if (!Strings.isNullOrEmpty(formatterStr)) {
            if (formatter == null) {
                formatter = new FormatterValue();
                column.getChildren().add(formatter);
            }
            formatter.getProperties().put("class", new PropertyValue(formatterStr));
        } else if (formatter != null) {
            column.getChildren().remove(formatter);
        }

        // Applied last, parsing the free-form text back into attributes on the cleared column.
        writeOtherAttributes((String) item.getItemProperty("other").getValue(), column);

        return column;
    }
}
