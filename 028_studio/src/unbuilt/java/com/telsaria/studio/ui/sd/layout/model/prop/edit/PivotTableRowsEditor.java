/*
 * Dialog that edits a pivot table's row list, one string value per PivotTableRow. Loading turns
 * each row child into a numbered container item, and its value column is shown through a caption
 * generator tied to the editor's screen. On commit every item must have a non-blank value. The
 * values are then written back into their row objects under a new PivotTableRows carrying the old
 * ancestor. That value is set on the field and the window closes.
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
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRow;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRows;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTableRowsEditor extends AbstractPropertyValueEditor {
    private Field field;

    public PivotTableRowsEditor(Project project) {
        super(project,"Rows");
        setWidth(600, Unit.PIXELS);
        setHeight(400, Unit.PIXELS);
    }

    private void editRows(PivotTableRows value) {
        // Vaadin's Table rejects adding a generated column id twice, so the previous value column
        // is removed before each edit installs a new one.
        table.removeGeneratedColumn("value");
        // The generator gets a LocMessageEditor for the screen's project, and its getScreen
        // answers with this editor's screen at the time it is called.
        table.addGeneratedColumn("value", new CaptionColumnGenerator(new LocMessageEditor(screen.getProject())) {
            @Override
            public Screen getScreen() {
                return PivotTableRowsEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", PivotTableRow.class, null);
        container.addContainerProperty("value", String.class, "");
        table.setVisibleColumns("_ACTIONS_", "value");
        table.setColumnHeaders("", "value");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("value", 400);
        setValue(value);
        editorInitialized = true;
    }

    private void setValue(PivotTableRows value) {
        container.removeAllItems();
        if (value == null) return;

        ancestorValue = value.getAncestorModel();
        int id = 0;
        // Non-row children are skipped and use no id; rows get ids 0, 1, 2 in child order.
        for (ValueModel vm : value.getChildren()) {
            if(vm instanceof PivotTableRow) {
                id = readRow(id, (PivotTableRow) vm);
            }
        }
    }

    private int readRow(int id, PivotTableRow vm) {
        Item item = container.addItem(id);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), vm);
        FormHelper.setPropertyValue(item.getItemProperty("value"), vm.getPropertyValue("value"));
        addPropertyListener("value", id);
        id++;
        return id;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        MainUi.getCurrentMainUi().addWindow(this);
        focus();
        // The cast requires a PivotTableRows or null; null leaves the list empty.
        editRows((PivotTableRows) value);
    }

    @Override
    protected void commit() {
        PivotTableRows buildedValue = buildValue();
        if(buildedValue == null) return; //filed was invalid
        if (field != null)
            field.setValue(buildedValue);
        close();
    }

    private PivotTableRows buildValue() {
        PivotTableRows elem = new PivotTableRows();
        elem.setAncestorModel(ancestorValue);
        // The first blank row stops the whole build before any row is written and shows a
        // notification. commit then returns, and the window stays open.
        for (Object itemId : container.getItemIds()) {
            if (!validate(container.getItem(itemId))) return null;
        }
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if(StringUtils.isNotBlank((String) item.getItemProperty("value").getValue())) {
                elem.getChildren().add(writeItem(item));
            }
        }
        return elem;
    }

    private boolean validate(Item item){
        // Blank covers null, empty and whitespace-only text, so a value of "  " fails too. The
        // notification message is given "value" as its argument.
        if(StringUtils.isBlank((String)item.getItemProperty("value").getValue())) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("PivotTableEditor.requiredField", "value"));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // The row object in _ITEM_ is updated in place and returned, so loaded rows keep their
        // identity in the new list.
        PivotTableRow elem = (PivotTableRow) item.getItemProperty("_ITEM_").getValue();
        writeProperty("value", item, elem, null);
        return elem;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        // Each new row gets its own empty PivotTableRow, so writeItem has a model to cast and
        // fill.
        PivotTableRow elem = new PivotTableRow();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), elem);
        return item;
    }
}
