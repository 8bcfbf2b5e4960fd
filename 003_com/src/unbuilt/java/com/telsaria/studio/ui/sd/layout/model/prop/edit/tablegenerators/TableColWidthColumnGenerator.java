/*
 * Renders a column width cell as a text field bound to the cell's property that refuses invalid
 * input: invalid values are neither kept nor committed. Validation failures are shown as an
 * application warning. validateValue is the overridable rule, and by default it accepts blank text
 * or an integer with an optional px suffix.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.validation.validators.AbstractStringValidator2;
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

        // Together with the next line, this keeps an invalid entry from reaching the bound
        // property.
        textField.setInvalidAllowed(false);
        textField.setInvalidCommitted(false);
        textField.setErrorHandler(new ErrorHandler() {
            @Override
            public void error(ErrorEvent event) {
                // Only validation failures are shown; other errors go to the default error handling.
                if (event.getThrowable() instanceof Validator.InvalidValueException) {
                    app.showWarning(event.getThrowable().getMessage());
                } else {
                    DefaultErrorHandler.doDefault(event);
                }
            }
        });
        // The validator delegates to validateValue, so a subclass changes the rule without
        // repeating the field setup.
        textField.addValidator(new AbstractStringValidator2("Invalid width value") {
            @Override
            protected boolean isValidNotEmptyValue(String value) {
                return validateValue(value);
            }
        });
        return textField;
    }

    /**
     * Example: 120px is stripped to 120 and passes, 120 passes, and 12.5 or 120em fail parsing.
     * Blank text passes. Only a trailing px is stripped, so px alone becomes an empty string,
     * which fails parseInt.
     */
    protected boolean validateValue(String value) {
        if (!StringUtils.isBlank(value)) {
            String pxEnd = "px";
            if (StringUtils.endsWith(value, pxEnd)) {
                value = StringUtils.substring(value, 0, value.length() - pxEnd.length());
            }

            try {
                Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
