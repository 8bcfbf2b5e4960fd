/*
 * Renders column-width cells as full-width text fields that show null as empty, allow clearing to
 * null, and refuse invalid text. A validator delegates to validateValue, which subclasses may
 * override. Validation failures appear as a notification through App, and other errors go to
 * Vaadin's default handling.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.vaadin.data.Validator;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import org.apache.commons.lang.StringUtils;

public class TableColWidthColumnGenerator implements Table.ColumnGenerator {
    protected App app;

    public TableColWidthColumnGenerator(App app) {
        this.app = app;
    }

    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        TextField textField = new TextField();
        textField.setWidth("100%");
        textField.setNullRepresentation("");
        textField.setNullSettingAllowed(true);
        textField.setImmediate(true);
        textField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
        // Together these settings keep invalid text from ever reaching the bound property: setting
        // it raises InvalidValueException, which the handler below turns into a notification.
        textField.setInvalidAllowed(false);
        textField.setInvalidCommitted(false);

        // Only validation failures are shown as a notification. Other errors go to the default
        // error handling.
        textField.setErrorHandler(new ErrorHandler() {
            public void error(ErrorEvent event) {
                if (event.getThrowable() instanceof Validator.InvalidValueException) {
                    app.showWrapNotification(event.getThrowable().getMessage());
                } else {
                    DefaultErrorHandler.doDefault(event);
                }
            }
        });

        textField.addValidator(new AbstractStringValidatorExt("Invalid width value") {
            @Override
            protected boolean isValidNotEmptyValue(String value) {
                return TableColWidthColumnGenerator.this.validateValue(value);
            }
        });

        return textField;
    }

    /**
     * Blank input passes. Otherwise one trailing "px" is removed and the rest must parse as an
     * int. For example, "120px" and "-5" pass, while "50%" and a bare "px" (which leaves an empty
     * string) fail.
     */
    protected boolean validateValue(String value) {
        if (!StringUtils.isBlank(value)) {
            if (StringUtils.endsWith(value, "px")) {
                value = StringUtils.substring(value, 0, value.length() - 2);
            }
            try {
                Integer.parseInt(value);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        return true;
    }
}
