package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.TableColumnModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;

/**
 * Master-details editor for the columns of a table or a data grid. The dataGrid flag, fixed at
 * construction, selects the attribute set, the list columns and the validation rules.
 */
public class TableColumnsEditor extends ObjectPropertyMasterDetailsEditor<TableColumnModel> {

    /**
     * Attributes shown in the column form for data grid columns. getKnownAttributes also returns
     * this list.
     */
    private static final List<String> dataGridKnownAttributes = Arrays.asList("id", "caption", "collapsed", "collapsible",
            "collapsingToggleCaption", "editable", "expandRatio", "formatter", "maximumWidth",
            "minimumWidth", "property", "resizable", "sortable", "width");

    private static final String AGGREGATION_VALUE_DESCRIPTION = "aggregationValueDescription";
    private static final String AGGREGATION_TYPE = "aggregationType";
    private static final String AGGREGATION_EDITABLE = "aggregationEditable";
    private static final String AGGREGATION = "aggregation";
    private static final String AGGREGATION_STRATEGY_CLASS = "aggregationStrategyClass";

    /**
     * Attributes for plain table columns. Each form drops "group" when grouping is off, and drops
     * one of the two options attributes.
     */
    private static final List<String> tableKnownAttributes = Arrays.asList("id", "align", "caption", "collapsed",
            "description", "editable", "optionsDatasource", "optionsContainer", "captionProperty",
            "formatter", "generator", "group", "link", "linkScreen", "linkInvoke", "linkScreenOpenType",
            "maxTextLength", "sortable", "visible", "width", AGGREGATION, AGGREGATION_EDITABLE, AGGREGATION_STRATEGY_CLASS,
            AGGREGATION_TYPE, AGGREGATION_VALUE_DESCRIPTION);

    final StudioProject studioProject;

    private boolean grouping;

    final boolean dataGrid;

    public TableColumnsEditor(Project project, boolean dataGrid) {
        super(project);
        studioProject = StudioProject.getInstance(project);
        this.dataGrid = dataGrid;
        // init() runs after dataGrid is assigned, so any override it calls reads the final flag.
        init();
    }

    @Override
    protected JPanel createTable() {
        JPanel panel = super.createTable();
        // Lets the user select several rows that need not be adjacent.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        return panel;
    }

    @NotNull
    @Override
    protected AbstractPropertyForm<TableColumnModel> createPropertiesForm(TableColumnModel columnModel) {
        TableColumnsEditor$ColumnFormFieldFactory formFieldFactory = new TableColumnsEditor$ColumnFormFieldFactory(this);
        SimplePropertyForm<TableColumnModel> columnForm =  new SimplePropertyForm<>(formFieldFactory);
        formFieldFactory.setForm(columnForm);

        if (dataGrid) {
            columnForm.setBeanDataSource(columnModel, dataGridKnownAttributes);
        } else {
            // The list is copied because an Arrays.asList list is fixed-size. remove() on it would
            // throw UnsupportedOperationException.
            List<String> fieldList = new ArrayList<>(tableKnownAttributes);
            if (!grouping) {
                fieldList.remove("group");
            }
            // Screens of a new type get optionsContainer and other screens get optionsDatasource,
            // so a form never offers both.
            fieldList.remove(screen.getType().isNew() ? "optionsDatasource" : "optionsContainer");
            columnForm.setBeanDataSource(columnModel, fieldList);
        }
        return columnForm;
    }

    @Override
    protected List<ColumnMetaInfo<TableColumnModel, ?>> createColumnMetaInfo() {
        List<ColumnMetaInfo<TableColumnModel, ?>> metaInfos = new ArrayList<>();
        // The id column is always at index 0. For data grids the property column is at index 1,
        // and the property field's listener updates that index.
        metaInfos.add( new ColumnMetaInfo<>("id", TableColumnModel::getId, String.class));
        if (dataGrid) {
            metaInfos.add( new ColumnMetaInfo<>("property", TableColumnModel::getProperty, String.class));
        }
        return metaInfos;
    }

    /**
     * Takes effect only for forms, values and data built or loaded after the call.
     */
    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return dataGrid ? dataGridKnownAttributes : tableKnownAttributes;
    }

    @Override
    protected ValueModel buildValue() {
        TableColumns tableColumns = new TableColumns();
        // Top-level properties are copied into new PropertyValue objects, so the result does not
        // share them with the edited value.
        if (value != null) {
            for (Map.Entry<String, PropertyValue> e : value.getProperties().entrySet()) {
                PropertyValue v = e.getValue();
                tableColumns.getProperties().put(e.getKey(), new PropertyValue(v.getValue(), v.getState()));
            }
        }

        // All grouped rows go into one TableGroup. It is created at the first grouped row and sits
        // at that row's position. Example: rows A (grouped), B, C (grouped) give children
        // [group(A, C), B].
        TableGroup group = null;
        for (TableColumnModel model : this.model.getData()) {
            // A table row without an id is dropped without an error. A data grid row is kept,
            // since its property can identify it.
            if (Strings.isNullOrEmpty(model.getId()) && !dataGrid) {
                continue;
            }
            if (grouping && model.getGroup()) {
                if (group == null) {
                    group = new TableGroup();
                    tableColumns.getChildren().add(group);
                }
                group.getChildren().add(model.getItem());
            } else {
                tableColumns.getChildren().add(model.getItem());
            }
        }

        return tableColumns;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> infos = new ArrayList<>(super.doValidateAll());

        // The first row with an id records it, and each later repeat adds one error: ids a, a, a
        // give two errors. Rows with an empty id are not tracked, so several blank rows never
        // count as duplicates.
        Set<String> columns = new HashSet<>();
        for (TableColumnModel model : this.model.getData()) {
            String id = model.getId();
            AbstractPropertyForm<TableColumnModel> form = findFormByValue(model);

            if (!Strings.isNullOrEmpty(id)) { // user has specified custom id
                if (columns.contains(id)) {
                    // The form is null when the row has no form; the error is then not tied to a
                    // field.
                    infos.add(new ValidationInfo("Duplicated column: " + id, form == null ? null : form.getField("id")));
                }
                columns.add(id);
            } else if (dataGrid && Strings.isNullOrEmpty(model.getProperty())) {
                infos.add(new ValidationInfo("Either id or property should be specified for the column",
                        form == null ? null : form.getField("property")));
            }
        }

        return infos;
    }

    @Override
    protected void activate() {
        if (value == null) {
            // A null value shows an empty list.
            model.setData(Collections.emptyList());
        } else {
            TableColumns tableColumns = (TableColumns) value;
            List<TableColumnModel> models = new ArrayList<>();
            // With grouping off, the columns inside the group are not loaded, so buildValue will
            // not write them back.
            if (grouping) { //columns of the table group come first
                TableGroup tableGroup = tableColumns.getGroup();
                if (tableGroup != null) {
                    for (Object g : tableGroup.getChildren()) {
                        models.add(new TableColumnModel((TableColumn) g, true, dataGrid));
                    }
                }
            }
            // Only direct TableColumn children are read. The TableGroup child is skipped here, and
            // its columns are handled above.
            for (ValueModel col : value.getChildren()) {
                if (col instanceof TableColumn) {
                    TableColumn tableColumn = (TableColumn) col;
                    models.add(new TableColumnModel(tableColumn, false, dataGrid));
                }
            }
            model.setData(models);
        }
    }

    @NotNull
    @Override
    protected TableColumnModel createNewItem() {
        // A new row starts with an empty column and is not grouped.
        return new TableColumnModel(new TableColumn(), false, dataGrid);
    }

    @Override
    protected List<String> getDefaultFocusPropertyNames() {
        // Both names are listed so the same preference works for tables, which have no property
        // field, and for data grids.
        return Arrays.asList("id", "property");
    }
}
