/*
 * Table editor for a screen's timers. editTimers, called with either a Timer2 list or a
 * TimersValue, rebuilds the columns and container, then loads each TimerValue into one row keyed
 * by a running index. The source object is kept in the hidden _ITEM_ property. commit turns the
 * rows back into a TimersValue, stops at the first invalid row, resolves inheritance and writes
 * the result into the screen's timers.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.common.model.Timer2;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.model.prop.TimersConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.BooleanColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.MethodColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimerValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimersValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenTimersEditor extends AbstractPropertyValueEditor {

    /**
     * Handed to the onTimer column generator when editTimers builds the columns, so it must be set
     * before that call.
     */
    private NavigationListener codeNavigator;

    public ScreenTimersEditor(App app) {
        super(app, "Timers");
    }

    public void setCodeNavigator(NavigationListener codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    public void editTimers(List<Timer2> timers) {
        editTimers(TimersConverter.toTimersValue(timers));
    }

    public void editTimers(@Nullable TimersValue timers) {
        // Removing the generated columns first means a later call to editTimers replaces them
        // rather than adding them a second time.
        table.removeGeneratedColumn("id");
        table.removeGeneratedColumn("delay");
        table.removeGeneratedColumn("onTimer");
        table.removeGeneratedColumn("repeating");
        table.removeGeneratedColumn("autostart");

        table.addGeneratedColumn("id", new StringColumnGenerator());
        table.addGeneratedColumn("delay", new StringColumnGenerator());
        // The method column gets a callback that runs this editor's commit.
        table.addGeneratedColumn("onTimer", new MethodColumnGenerator(codeNavigator, msg.getMessage("TimersEditor.idNeeded"), new Runnable() {
            @Override
            public void run() {
                commit();
            }
        }, "com.telsaria.cuba.gui.components.Timer"));
        table.addGeneratedColumn("repeating", new BooleanColumnGenerator());
        table.addGeneratedColumn("autostart", new BooleanColumnGenerator());

        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A fresh container on each call. String properties default to "" and boolean ones to
        // false, and _ITEM_ is stored but not shown as a column.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", TimerValue.class, null);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("delay", String.class, "");
        container.addContainerProperty("onTimer", String.class, "");
        container.addContainerProperty("repeating", Boolean.class, false);
        container.addContainerProperty("autostart", Boolean.class, false);

        table.setVisibleColumns("_ACTIONS_", "id", "delay", "onTimer", "repeating", "autostart");

        table.setColumnHeaders("", "id", "delay", "onTimer", "repeating", "autostart");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("id", 200);
        table.setColumnWidth("delay", 100);
        table.setColumnWidth("onTimer", 220);
        table.setColumnWidth("repeating", 70);
        table.setColumnWidth("autostart", 70);

        setValue(timers);
        editorInitialized = true;
    }

    /**
     * Clears all rows; with null timers the table stays empty and ancestorValue keeps its previous
     * value.
     */
    private void setValue(TimersValue timers) {
        container.removeAllItems();
        if (timers != null) {
            ancestorValue = timers.getAncestorModel();

            int index = 0;
            // Only TimerValue children become rows, and index counts only those, so row ids run 0,
            // 1, 2 and so on.
            for (ValueModel model : timers.getChildren()) {
                if (model instanceof TimerValue)
                    index = readTimer(index, (TimerValue) model);
            }
        }
    }

    /**
     * Fills one row and adds a listener for each editable property, then returns the next free
     * index. Boolean.valueOf turns null or any text other than "true" (ignoring case) into false.
     */
    private int readTimer(int index, TimerValue timer) {
        Item item = container.addItem(index);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), timer);
        FormHelper.setPropertyValue(item.getItemProperty("id"), timer.getId());

        FormHelper.setPropertyValue(item.getItemProperty("delay"), timer.getPropertyValue("delay"));
        addPropertyListener("delay", index);

        FormHelper.setPropertyValue(item.getItemProperty("onTimer"), Strings.nullToEmpty((String) timer.getPropertyValue("onTimer")));
        addPropertyListener("onTimer", index);

        FormHelper.setPropertyValue(item.getItemProperty("repeating"), Boolean.valueOf((String)timer.getPropertyValue("repeating")));
        addPropertyListener("repeating", index);

        FormHelper.setPropertyValue(item.getItemProperty("autostart"), Boolean.valueOf((String)timer.getPropertyValue("autostart")));
        addPropertyListener("autostart", index);

        index++;
        return index;
    }

    /**
     * A null result means a row failed validation and its message was shown; the window then stays
     * open.
     */
    @Override
    protected void commit() {
        TimersValue timers = buildValue();
        if (timers == null)    return;
        timers.setInheritanceState(ComponentInheritanceUpdater.resolveValueInheritance(
                timers, timers.getAncestorModel(), new HashSet<>()));
        TimersConverter.toTimers(timers, screen.getTimers());
        close();
    }
    
    /**
     * Walks the rows in container order and returns null at the first invalid row, so a partial
     * list is never written.
     */
    private TimersValue buildValue() {
        TimersValue value = new TimersValue();
        value.setAncestorModel(ancestorValue);
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) return null;
            if (StringUtils.isNotBlank((String) item.getItemProperty("delay").getValue())) {
                value.getChildren().add(writeItem(item));
            }
        }
        return value;
    }

    /**
     * The delay must be an int: "500" passes, a blank delay shows the required message, and "1.5"
     * or "abc" shows the incorrect-delay message quoting the text. Ints.tryParse also gives null
     * on overflow.
     */
    private boolean validate(Item item) {
        String value = (String) item.getItemProperty("delay").getValue();
        if (StringUtils.isBlank(value)) {
            app.showErrorMessage(msg.getMessage("TimersEditor.delayRequired"));
            return false;
        } else if (Ints.tryParse(value) == null) {
            app.showErrorMessage(msg.formatMessage("TimersEditor.incorrectDelay", value));
            return false;
        }
        return true;
    }

    /**
     * Reuses the TimerValue held in _ITEM_, so its properties are overwritten in place. The id is
     * set directly rather than through writeProperty.
     */
    @Override
    protected ValueModel writeItem(Item item) {
        TimerValue value = (TimerValue) item.getItemProperty("_ITEM_").getValue();
        value.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("delay", item, value, null);
        writeProperty("onTimer", item, value, null);
        writeProperty("repeating", item, value, false);
        writeProperty("autostart", item, value, false);
        return value;
    }

    /**
     * Opens the window, then builds the table from the value; a null value gives an empty table.
     */
    @Override
    public void editProperty(Object value, Field field) {
        app.addWindow(this);
        focus();

        editTimers((TimersValue) value);
    }

    /**
     * Each new row gets its own fresh TimerValue in _ITEM_, so writeItem has an object to fill.
     */
    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        TimerValue value = new TimerValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }
}
