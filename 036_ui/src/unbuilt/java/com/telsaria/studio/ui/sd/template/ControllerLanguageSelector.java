/*
 * A horizontal radio-button group offering every ControllerLanguage value, with its caption taken
 * from the properties layout's messages.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.common.model.ControllerLanguage;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.OptionGroup;

class ControllerLanguageSelector extends OptionGroup {

    final ScreenTemplatePropertiesLayout propertiesLayout;

    public ControllerLanguageSelector(ScreenTemplatePropertiesLayout propertiesLayout) {
        this.propertiesLayout = propertiesLayout;

        setStyleName("horizontal");
        setCaption(propertiesLayout.messages.getMessage("ScreenPropertiesPanel.controllerLanguage"));
        // ID_TOSTRING labels each enum constant with its toString() result.
        setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        for (ControllerLanguage type : ControllerLanguage.values()) {
            addItem(type);
        }
    }
}
