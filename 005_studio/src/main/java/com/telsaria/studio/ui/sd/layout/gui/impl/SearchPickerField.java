package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.ComboBox;

/**
 * Design-time searchPickerField: a lookupPickerField whose options are searched once the typed
 * text reaches minSearchStringLength.
 */
@VaadinComponent(ComboBox.class)
@DisplayName("searchPickerField")
public class SearchPickerField extends LookupPickerField {

    private int minSearchStringLength;

    public int getMinSearchStringLength() {
        return minSearchStringLength;
    }

    public void setMinSearchStringLength(int minSearchStringLength) {
        this.minSearchStringLength = minSearchStringLength;
    }
}
