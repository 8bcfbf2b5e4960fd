package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.OptionGroup;

/**
 * Designer component for radioButtonGroup, backed by a Vaadin OptionGroup in single-select mode so
 * that the canvas shows its options as radio buttons.
 */
@VaadinComponent(OptionGroup.class)
@DisplayName("radioButtonGroup")
public class RadioButtonGroup extends AbstractOptionGroup {

    public RadioButtonGroup() {
        // A radio button group selects one option: Vaadin shows them as radio buttons.
        setMultiSelect(false);
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.RadioButtonGroup";
    }
}
