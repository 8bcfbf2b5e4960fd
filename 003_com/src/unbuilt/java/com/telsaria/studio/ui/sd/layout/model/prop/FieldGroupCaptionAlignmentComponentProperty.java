/*
 * Defines a field group's "captionAlignment" string property, which takes one of two fixed values,
 * LEFT or TOP, with LEFT as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldGroupCaptionAlignmentComponentProperty extends StringComponentProperty {

    public static final String TOP = "TOP";
    public static final String LEFT = "LEFT";

    public FieldGroupCaptionAlignmentComponentProperty() {
        // The default LEFT is also the first option listed.
        super("captionAlignment", LEFT, FieldGroup.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component c, Screen screen) {
        // The options are the same for every component and screen, and LinkedHashMap keeps LEFT
        // ahead of TOP.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(LEFT, LEFT);
        options.put(TOP, TOP);
        return options;
    }
}
