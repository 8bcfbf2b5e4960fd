package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;

class TableColWidthColumnGenerator$1 implements ErrorHandler {
    final TableColWidthColumnGenerator generator;

    TableColWidthColumnGenerator$1(TableColWidthColumnGenerator generator) {
        this.generator = generator;
    }

    public void error(ErrorEvent event) {
        // Only validation failures are shown, as a tray message through the generator's app. Other
        // errors go to the default error handling.
        if (event.getThrowable() instanceof InvalidValueException) {
            this.generator.app.showTrayMessage(event.getThrowable().getMessage());
        } else {
            DefaultErrorHandler.doDefault(event);
        }

    }
}
