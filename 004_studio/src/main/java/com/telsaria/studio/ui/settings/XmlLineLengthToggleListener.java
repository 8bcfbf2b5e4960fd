/*
 * Keeps the maximum-line-length field in step with the checkbox for XML attributes on separate
 * lines. Checking it disables the field, makes it optional and clears it; unchecking enables it,
 * makes it required and fills in 120.
 */
package com.telsaria.studio.ui.settings;

import com.vaadin.data.Property;

import org.apache.commons.lang.ObjectUtils;

class XmlLineLengthToggleListener implements Property.ValueChangeListener {
    final StudioSettingsPage settingsPage;

    XmlLineLengthToggleListener(StudioSettingsPage settingsPage) {
        this.settingsPage = settingsPage;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The value is unboxed from Boolean, so a null property value would throw
        // NullPointerException here.
        boolean displayXmlAttributesOnSeparateLines = (Boolean) event.getProperty().getValue();
        if (displayXmlAttributesOnSeparateLines) {
            settingsPage.maxLengthOfStringField.setEnabled(false);
            settingsPage.maxLengthOfStringField.setRequired(false);
            settingsPage.maxLengthOfStringField.setValue(null);
        } else {
            settingsPage.maxLengthOfStringField.setEnabled(true);
            settingsPage.maxLengthOfStringField.setRequired(true);
            // Unchecking always puts back 120 and drops any length typed before the box was
            // checked.
            settingsPage.maxLengthOfStringField.setValue(ObjectUtils.toString(120));
        }
    }
}
