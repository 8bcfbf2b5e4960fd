/*
 * Vetoes a blank value for a required text property, warning with the field's name and restoring
 * the previous text.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.msg.MdResourceBundle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

class RequiredStringPropertyListener extends MenuItemPropertyChangeListener<JTextField> {
    /**
     * Name put into the required-field warning, such as class for the fqn property.
     */
    private String fieldName;

    RequiredStringPropertyListener(MenuItemEditPanel panel, JTextField textField, String fieldName) {
        super(panel, textField, JTextComponent::setText);
        this.fieldName = fieldName;
    }

    @Override
    @SneakyThrows
    public void vetoableChange(PropertyChangeEvent evt) {
        // isBlank treats null, empty and whitespace-only strings alike as missing.
        if (StringUtils.isBlank((String) evt.getNewValue())) {
            warn(MdResourceBundle.message("MenuItemCreationDialog.fieldRequired", fieldName));
            revert(evt);
            throw new PropertyVetoException("Blank not allowed", evt);
        }
    }
}
