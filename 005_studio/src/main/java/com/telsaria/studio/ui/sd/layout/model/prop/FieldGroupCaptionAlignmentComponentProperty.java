/*
 * String "captionAlignment" property for FieldGroup components, limited to LEFT and TOP, with LEFT
 * as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldGroupCaptionAlignmentComponentProperty extends StringComponentProperty {

    public static final String LEFT = "LEFT";
    public static final String TOP = "TOP";

    public FieldGroupCaptionAlignmentComponentProperty() {
        super("captionAlignment", LEFT, FieldGroup.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // There is no blank entry, so the choice is always one of the two values. LinkedHashMap
        // keeps the default, LEFT, listed first.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(LEFT, LEFT);
        options.put(TOP, TOP);
        return options;
    }
}
