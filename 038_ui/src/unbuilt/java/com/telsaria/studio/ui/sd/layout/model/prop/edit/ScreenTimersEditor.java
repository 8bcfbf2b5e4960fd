/*
 * Edits a screen's timers in a table, one row per timer. editTimers rebuilds the generated columns
 * and a fresh container, then setValue loads each TimerValue child into a numbered row that keeps
 * the original object under the hidden "_ITEM_" property. On commit every row is validated, rows
 * are written back into their TimerValue objects, an inheritance state is computed against the
 * ancestor model, and the result is handed to TimersConverter with the screen's timers before the
 * window closes. New rows get a fresh TimerValue so writeItem has an object to fill for them too.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.common.model.TimerModel;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.InheritanceStateCalculator;
import com.telsaria.studio.ui.sd.layout.model.prop.TimersConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.BooleanColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.MethodColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimerValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimersValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.container.ItemContainer;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenTimersEditor extends AbstractPropertyValueEditor {

    private CodeNavigator codeNavigator;

    public ScreenTimersEditor(App app) {
        super(app, "Timers");
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    public void editTimers(List<TimerModel> models) {
        editTimers(TimersConverter.toTimersValue(models));
    }

    public void editTimers(@Nullable TimersValue timerValue) {
        // Generators are removed before being added again so that calling editTimers a second time
        // on the same table does not register a second generator under one column id.
        table.removeGeneratedColumn("id");
        table.removeGeneratedColumn("delay");
        table.removeGeneratedColumn("onTimer");
        table.removeGeneratedColumn("repeating");
        table.removeGeneratedColumn("autostart");

        table.addGeneratedColumn("id", new StringColumnGenerator());
        table.addGeneratedColumn("delay", new StringColumnGenerator());
        // The predicate passed here is true when the row's id is blank, so "" or "   " counts as
        // missing and " t1 " does not; it is paired with the "idNeeded" message.
        table.addGeneratedColumn("onTimer", new MethodColumnGenerator(
                codeNavigator,
                msg.getMessage("TimersEditor.idNeeded"),
                item -> {
                    return StringUtils.isBlank((String) item.getItemProperty("id").getValue());
                },
                "com.telsaria.cuba.gui.components.Timer")
        );
        table.addGeneratedColumn("repeating", new BooleanColumnGenerator());
        table.addGeneratedColumn("autostart", new BooleanColumnGenerator());

        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A new container on each call drops the rows of any earlier edit; "_ITEM_" holds the
        // backing TimerValue for writeItem.
        container = new ItemContainer();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", TimerValue.class, null);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("delay", String.class, "");
        container.addContainerProperty("onTimer", String.class, "");
        container.addContainerProperty("repeating", Boolean.class, false);
        container.addContainerProperty("autostart", Boolean.class, false);

        // "_ITEM_" is left out of the visible columns, so the backing object never shows in the
        // table.
        table.setVisibleColumns("_ACTIONS_", "id", "delay", "onTimer", "repeating", "autostart");
        table.setColumnHeaders("", "id", "delay", "onTimer", "repeating", "autostart");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("id", 200);
        table.setColumnWidth("delay", 100);
        table.setColumnWidth("onTimer", 220);
        table.setColumnWidth("repeating", 70);
        table.setColumnWidth("autostart", 70);

        // Rows are loaded only after the container and its properties exist, since readTimer
        // writes into those properties.
        setValue(timerValue);

        editorInitialized = true;
    }

    /**
     * Clears all rows, records the ancestor model and numbers only TimerValue children from 0;
     * with children [TimerValue, other, TimerValue] the row ids are 0 and 1, because skipped
     * children do not advance the counter.
     */
    private void setValue(TimersValue timerValue) {
        container.removeAllItems();
        if (timerValue != null) {
            ancestorValue = timerValue.getAncestorModel();
            int i = 0;
            for (ValueModel child : timerValue.getChildren()) {
                if (child instanceof TimerValue) {
                    i = readTimer(i, (TimerValue) child);
                }
            }
        }
    }

    /**
     * Adds row id i, copies the timer's values and returns i + 1 for the next row. "repeating" and
     * "autostart" go through Boolean.valueOf, so "TRUE" gives true and null or "yes" give false; a
     * null "onTimer" becomes "". The id gets no property listener, unlike the other four columns.
     */
    private int readTimer(int i, TimerValue timerValue) {
        Item item = container.addItem(i);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), timerValue);

        FormHelper.setPropertyValue(item.getItemProperty("id"), timerValue.getId());

        FormHelper.setPropertyValue(item.getItemProperty("delay"), timerValue.getPropertyValue("delay"));
        addPropertyListener("delay", i);

        FormHelper.setPropertyValue(item.getItemProperty("onTimer"), Strings.nullToEmpty((String) timerValue.getPropertyValue("onTimer")));
        addPropertyListener("onTimer", i);

        FormHelper.setPropertyValue(item.getItemProperty("repeating"), Boolean.valueOf((String) timerValue.getPropertyValue("repeating")));
        addPropertyListener("repeating", i);

        FormHelper.setPropertyValue(item.getItemProperty("autostart"), Boolean.valueOf((String) timerValue.getPropertyValue("autostart")));
        addPropertyListener("autostart", i);

        i++;
        return i;
    }

    @Override
    protected void commit() {
        // A null result means some row failed validation and a warning was shown; the editor stays
        // open and nothing is written to the screen.
        TimersValue timersValue = buildValue();
        if (timersValue == null)
            return;

        timersValue.setInheritanceState(
                InheritanceStateCalculator.calculate(timersValue, timersValue.getAncestorModel(), new HashSet<>())
        );
        TimersConverter.toTimers(timersValue, screen.getTimers());
        close();
    }

    /**
     * Rows are visited in container order and the first invalid row stops the build, so no partial
     * list is returned.
     */
    private TimersValue buildValue() {
        TimersValue timers = new TimersValue();
        timers.setAncestorModel(ancestorValue);
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item))
                return null;

            // skip empty item
            if (StringUtils.isNotBlank((String) item.getItemProperty("delay").getValue()))
                timers.getChildren().add(writeItem(item));
        }
        return timers;
    }

    /**
     * Only the format is checked: "500" and "-5" pass, "" fails as required, and "1.5" or
     * "99999999999" fail because Ints.tryParse returns null for non-integers and for values
     * outside the int range.
     */
    private boolean validate(Item item) {
        String delay = (String) item.getItemProperty("delay").getValue();
        if (StringUtils.isBlank(delay)) {
            app.showWarning(msg.getMessage("TimersEditor.delayRequired"));
            return false;
        }
        if (Ints.tryParse(delay) == null) {
            app.showWarning(msg.getMessage("TimersEditor.incorrectDelay", delay));
            return false;
        }

        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // Reuses the TimerValue stored in the row, the one loaded by readTimer or created by
        // addNewItem, instead of building a new one; the id is set directly while the other
        // properties go through writeProperty with null or false as the passed default.
        TimerValue timerValue = (TimerValue) item.getItemProperty("_ITEM_").getValue();

        timerValue.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("delay", item, timerValue, null);
        writeProperty("onTimer", item, timerValue, null);
        writeProperty("repeating", item, timerValue, false);
        writeProperty("autostart", item, timerValue, false);
        return timerValue;
    }

    @Override
    public void editProperty(Object value, Field field) {
        // The window is opened and focused before editTimers builds the table, and the field
        // argument is not kept.
        app.addWindow(this);
        focus();
        editTimers((TimersValue) value);
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        TimerValue timerValue = new TimerValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), timerValue);
        return item;
    }
}
