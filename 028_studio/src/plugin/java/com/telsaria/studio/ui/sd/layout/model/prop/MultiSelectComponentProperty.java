package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBoxGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.OptionsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.RadioButtonGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class MultiSelectComponentProperty extends BooleanComponentProperty {

    public MultiSelectComponentProperty() {
        super("multiselect", Boolean.FALSE, OptionsGroup.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Both exclusions use isAssignableFrom, so subclasses of CheckBoxGroup or RadioButtonGroup
        // are rejected even when the base check accepts them.
        return super.isValid(componentClass)
                && !CheckBoxGroup.class.isAssignableFrom(componentClass)
                && !RadioButtonGroup.class.isAssignableFrom(componentClass);
    }
}
