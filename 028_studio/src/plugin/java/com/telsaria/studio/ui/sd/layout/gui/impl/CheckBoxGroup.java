package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.OptionGroup;

/**
 * Designer component for checkBoxGroup, backed by a Vaadin OptionGroup in multi-select mode so that
 * the canvas shows its options as check boxes.
 */
@VaadinComponent(OptionGroup.class)
@DisplayName("checkBoxGroup")
public class CheckBoxGroup extends AbstractOptionGroup {

    public CheckBoxGroup() {
        // A check box group selects any number of options: Vaadin shows them as check boxes.
        setMultiSelect(true);
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.CheckBoxGroup";
    }
}
