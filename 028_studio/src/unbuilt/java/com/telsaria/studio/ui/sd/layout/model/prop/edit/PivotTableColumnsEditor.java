/*
 * Edits a pivot table's list of columns: each `PivotTableColumn` child becomes a row whose `value`
 * cell is drawn by a `CaptionColumnGenerator` tied to this editor's screen. `commit` builds a new
 * `PivotTableColumns` with the same ancestor model, but only after every row passes `validate`; a
 * failing row shows a notification and leaves the window open. Each row writes its value back onto
 * the model object kept under `_ITEM_`.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTableColumnsEditor extends AbstractPropertyValueEditor {

    /**
     * Field that opened the editor; `commit` sets the result on it, and skips that when it is
     * null.
     */
    private Field field;

    public PivotTableColumnsEditor(Project project) {
        super(project, "Columns");
        setWidth(600, Unit.PIXELS);
        setHeight(400, Unit.PIXELS);
    }

    private void editColumns(PivotTableColumns columnsModel) {
        // Removing the column before adding it lets each edit bind a new generator; the anonymous
        // subclass reads the `screen` field each time it is asked.
        table.removeGeneratedColumn("value");
        table.addGeneratedColumn("value",
                new CaptionColumnGenerator(new LocMessageEditor(screen.getProject())) {
                    @Override
                    public Screen getScreen() {
                        return PivotTableColumnsEditor.this.screen;
                    }
                });

        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        // A new container per edit, with its properties declared before `setValue` adds rows.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", PivotTableColumn.class, null);
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "value");

        table.setColumnHeaders("", "value");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("value", 400);

        setValue(columnsModel);
        editorInitialized = true;
    }

    private void setValue(PivotTableColumns columnsModel) {
        container.removeAllItems();

        if (columnsModel != null) {
            // Row ids start at 0 and count only `PivotTableColumn` children, so skipped children
            // leave no gaps.
            ancestorValue = columnsModel.getAncestorModel();

            int i = 0;

            for (ValueModel valueModel : columnsModel.getChildren()) {
                if (valueModel instanceof PivotTableColumn) {
                    i = readColumn(i, (PivotTableColumn) valueModel);
                }
            }
        }
    }

    private int readColumn(int i, PivotTableColumn column) {
        Item item = container.addItem(i);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);
        FormHelper.setPropertyValue(item.getItemProperty("value"), column.getPropertyValue("value"));

        // A listener on the `value` property is registered for this row id as it is loaded; the
        // method returns the next free id.
        addPropertyListener("value", i);
        return ++i;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        MainUi.getCurrentMainUi().addWindow(this);
        // The window is shown and focused before the rows are loaded.
        focus();
        editColumns((PivotTableColumns) value);
    }

    @Override
    protected void commit() {
        PivotTableColumns model = buildValue();
        // A null model means a row failed validation, so the window stays open.
        if (model == null) return;

        if (field != null)
            field.setValue(model);
        close();
    }

    private PivotTableColumns buildValue() {
        PivotTableColumns ptColumns = new PivotTableColumns();
        ptColumns.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            // Checking stops at the first failing row, so only one notification is shown.
            if (!validate(container.getItem(itemId))) {
                return null;
            }
        }

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);

            // Every row has been validated above, so no model object is written unless all rows pass.
            ptColumns.getChildren().add(writeItem(item));
        }
        return ptColumns;
    }

    private boolean validate(Item item) {
        String caption = (String) item.getItemProperty("value").getValue();
        // `isBlank` rejects null, empty and whitespace-only text; for example " " fails.
        if (StringUtils.isBlank(caption)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("PivotTableEditor.requiredField", "value"));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        PivotTableColumn column = (PivotTableColumn) item.getItemProperty("_ITEM_").getValue();
        writeProperty("value", item, column, null);
        return column;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();

        // Each new row gets an empty `PivotTableColumn` for `writeItem` to fill.
        PivotTableColumn column = new PivotTableColumn();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);
        return item;
    }
}
