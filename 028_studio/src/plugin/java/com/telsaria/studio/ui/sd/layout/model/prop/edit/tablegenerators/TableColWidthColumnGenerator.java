package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.vaadin.data.Validator;
import com.vaadin.server.DefaultErrorHandler;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;

import org.apache.commons.lang.StringUtils;

/**
 * Text field editor for a column width. Subclasses change what is accepted by overriding
 * validateValue.
 */
public class TableColWidthColumnGenerator implements Table.ColumnGenerator {

	@Override
	public Component generateCell(Table source, Object itemId, Object columnId) {
		TextField textField = new TextField();
		textField.setWidth("100%");
		textField.setNullRepresentation("");
		textField.setNullSettingAllowed(true);
		textField.setImmediate(true);
		textField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
		// Invalid input is neither kept in the field nor committed to the property.
		textField.setInvalidAllowed(false);
		textField.setInvalidCommitted(false);
		textField.setErrorHandler(new ErrorHandler() {
			@Override
			public void error(ErrorEvent event) {
				// Only validation failures are shown, as a notification. Other errors reaching
				// this handler go to the default error handling.
				if (event.getThrowable() instanceof Validator.InvalidValueException) {
					CubaNotificationsManager.showNotification(event.getThrowable().getMessage());
				} else {
					DefaultErrorHandler.doDefault(event);
				}
			}
		});
		textField.addValidator(new AbstractStringValidatorExt("Invalid width value") {
			@Override
			protected boolean isValidNotEmptyValue(String value) {
				return validateValue(value);
			}
		});
		return textField;
	}

	/**
	 * Method which should be overwritten to enable specific validation of cell value
	 *
	 * @param value - value to validate
	 * @return true if value is valid
	 */
	protected boolean validateValue(String value) {
		// A blank value, a plain integer, or an integer followed by "px" passes. "120" and "120px"
		// are valid, while "50%" and "px" alone fail. A sign is accepted, so "-5" passes.
		if (!StringUtils.isBlank(value)) {
			if (StringUtils.endsWith(value, "px")) {
				value = StringUtils.substring(value, 0, value.length() - 2);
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
