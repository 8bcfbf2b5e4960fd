package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.ui.ComboBox;

/**
 * ComboBox subclass that adds no behaviour; it marks the combo box part of a composite design-time
 * component.
 */
public class InternalComboBox extends ComboBox {
}
