/*
 * Shows a screen's timers as rows of a table and writes the edited rows back to the screen.
 * editTimers rebuilds the column generators and a fresh container, then loads each TimerValue into
 * one row. The hidden "_ITEM_" column keeps that TimerValue, so writeItem updates the same object
 * later. On commit, every row's delay is checked; if every check passes, the rows are gathered
 * into a TimersValue, given an inheritance state, and converted into the screen's timer list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.common.model.Timer;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.model.prop.TimersConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.BooleanColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.MethodColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimerValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TimersValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenTimersEditor extends AbstractPropertyValueEditor {

    /**
     * Given to the onTimer column generator when editTimers runs, so it must be set before that
     * call to take effect.
     */
    private CodeNavigator codeNavigator;

    public ScreenTimersEditor(App app) {
        super(app, "Timers");
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    public void editTimers(List<Timer> timers) {
        editTimers(TimersConverter.toTimersValue(timers));
    }

    public void editTimers(@Nullable TimersValue timers) {
        // The old generators are dropped first so that a repeated editTimers call replaces them
        // instead of adding a second generator under the same column id.
        table.removeGeneratedColumn("id");
        table.removeGeneratedColumn("delay");
        table.removeGeneratedColumn("onTimer");
        table.removeGeneratedColumn("repeating");
        table.removeGeneratedColumn("autostart");

        table.addGeneratedColumn("id", new StringColumnGenerator());
        table.addGeneratedColumn("delay", new StringColumnGenerator());
        // The Runnable handed to the method column just runs this editor's commit.
        table.addGeneratedColumn("onTimer", new MethodColumnGenerator(codeNavigator,
                msg.get("TimersEditor.idNeeded"), new Runnable() {
            @Override
            public void run() {
                commit();
            }
        }, "com.telsaria.cuba.gui.components.Timer"));
        table.addGeneratedColumn("repeating", new BooleanColumnGenerator());
        table.addGeneratedColumn("autostart", new BooleanColumnGenerator());
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A new container is made on every call, so rows from an earlier edit never carry over.
        // Its column defaults are blank text for the string columns and false for the flags.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", TimerValue.class, null);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("delay", String.class, "");
        container.addContainerProperty("onTimer", String.class, "");
        container.addContainerProperty("repeating", Boolean.class, false);
        container.addContainerProperty("autostart", Boolean.class, false);


        // "_ITEM_" is left out of the visible columns, so the backing TimerValue stays out of
        // view.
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
     * A null TimersValue gives an empty table and leaves ancestorValue as it was.
     */
    private void setValue(TimersValue timers) {
        container.removeAllItems();

        if (timers != null) {
            this.ancestorValue = timers.getAncestorModel();
            // Row ids count up from 0 over TimerValue children only; for example, children [timer,
            // other, timer] get ids 0 and 1.
            int itemId = 0;
            for (ValueModel model : timers.getChildren()) {
                if (model instanceof TimerValue)
                    itemId = readTimer(itemId, (TimerValue) model);
            }
        }
    }

    /**
     * Fills row itemId from the timer and returns the next free id.
     */
    private int readTimer(int itemId, TimerValue timer) {
        Item item = container.addItem(itemId);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), timer);
        FormHelper.setPropertyValue(item.getItemProperty("id"), timer.getId());
        FormHelper.setPropertyValue(item.getItemProperty("delay"), timer.getPropertyValue("delay"));
        addPropertyListener("delay", itemId);

        FormHelper.setPropertyValue(item.getItemProperty("onTimer"),
                Strings.nullToEmpty((String)timer.getPropertyValue("onTimer")));
        addPropertyListener("onTimer", itemId);

        // Flags are stored as strings, and Boolean.valueOf turns only "true" (any case) into true,
        // so null or "yes" shows as false.
        FormHelper.setPropertyValue(item.getItemProperty("repeating"), Boolean.valueOf((String) timer.getPropertyValue("repeating")));
        addPropertyListener("repeating", itemId);

        FormHelper.setPropertyValue(item.getItemProperty("autostart"), Boolean.valueOf((String) timer.getPropertyValue("autostart")));
        addPropertyListener("autostart", itemId);

        itemId++;
        return itemId;
    }

    /**
     * A null result means a row failed its check; the notification has already been shown, and the
     * dialog stays open with the screen unchanged.
     */
    @Override
    protected void commit() {
        TimersValue value = buildValue();
        if (value == null) return;

        value.setInheritanceState(
                InheritanceManager.processValueInheritance(value, value.getAncestorModel(), new HashSet<>()));
        TimersConverter.toTimers(value, screen.getTimers());
        close();
    }

    /**
     * Stops at the first invalid row and returns null, so a partly valid table is never written.
     */
    private TimersValue buildValue() {
        TimersValue result = new TimersValue();
        result.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item))
                return null;

            String delay = (String) item.getItemProperty("delay").getValue();
            if (StringUtils.isNotBlank(delay)) {
                result.getChildren().add(writeItem(item));
            }
        }

        return result;
    }

    /**
     * The delay must be present and parse as an int through Guava's tryParse: "1000" and "-5"
     * pass, while "" or "1s" fail with their own messages.
     */
    private boolean validate(Item item) {
        String delay = (String) item.getItemProperty("delay").getValue();

        if (StringUtils.isBlank(delay)) {
            app.showWrapNotification(msg.get("TimersEditor.delayRequired"));
            return false;
        }

        if (Ints.tryParse(delay) == null) {
            app.showWrapNotification(msg.format("TimersEditor.incorrectDelay", new Object[]{delay}));
            return false;
        }

        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        TimerValue value = (TimerValue)item.getItemProperty("_ITEM_").getValue();
        value.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("delay", item, value, null);
        writeProperty("onTimer", item, value, null);
        writeProperty("repeating", item, value, false);
        writeProperty("autostart", item, value, false);

        return value;
    }

    @Override
    public void editProperty(Object value, Field field) {
        app.addWindow(this);
        focus();
        editTimers((TimersValue) value);
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        TimerValue value = new TimerValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }
}
