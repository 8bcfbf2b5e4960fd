/*
 * Contract for the per-type property forms that CreateItemWindow swaps in and commits.
 */
package com.telsaria.studio.ui.md;

import com.vaadin.data.Validator;
import com.vaadin.ui.Component;

public interface ItemPropertiesPanel extends Component {
    void commit() throws Validator.InvalidValueException;
    void validate() throws Validator.InvalidValueException;
    void focus();
}
