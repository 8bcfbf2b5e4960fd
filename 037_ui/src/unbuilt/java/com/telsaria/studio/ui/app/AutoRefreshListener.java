package com.telsaria.studio.ui.app;

import com.vaadin.data.Property;

import org.apache.commons.lang.BooleanUtils;

/**
 * Reacts to the console's auto-refresh checkbox by passing its value to the file log selector and
 * then asking for a normal, unforced redraw.
 */
class AutoRefreshListener implements Property.ValueChangeListener {
    final ConsolePanel console;

    AutoRefreshListener(final ConsolePanel console) {
        this.console = console;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // isTrue treats a null value as false, so a cleared checkbox turns auto-refresh off.
        boolean autoRefresh = BooleanUtils.isTrue((Boolean) event.getProperty().getValue());
        this.console.logSelector.setAutoRefresh(autoRefresh);
        this.console.refreshLog(false);
    }
}
