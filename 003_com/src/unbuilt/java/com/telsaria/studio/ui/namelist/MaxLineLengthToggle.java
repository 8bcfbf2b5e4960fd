/*
 * Keeps the max XML line length field consistent with the "attributes on separate lines" checkbox.
 * When the checkbox is turned on, the field is disabled, made optional and cleared. When it is
 * turned off, the field is enabled, made required and reset to "120", which replaces any earlier
 * text.
 */
package com.telsaria.studio.ui.namelist;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

import org.apache.commons.lang.ObjectUtils;

class MaxLineLengthToggle implements ValueChangeListener {
    final StudioSettingsPage page;

    MaxLineLengthToggle(StudioSettingsPage page) {
        this.page = page;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        if ((Boolean) event.getProperty().getValue()) {
            page.maxXmlLineLength.setEnabled(false);
            page.maxXmlLineLength.setRequired(false);
            page.maxXmlLineLength.setValue(null);
        } else {
            page.maxXmlLineLength.setEnabled(true);
            page.maxXmlLineLength.setRequired(true);
            page.maxXmlLineLength.setValue(ObjectUtils.toString(120));
        }
    }
}
