/*
 * Defines the "captionAlignment" property of FieldGroup components as a strict choice between LEFT
 * and TOP, with LEFT passed as the second constructor argument.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldGroupCaptionAlignmentComponentProperty extends StringComponentProperty {

    /**
     * The allowed values are upper-case and public, so other code can use them without repeating
     * the strings.
     */
    public static final String LEFT = "LEFT";
    public static final String TOP = "TOP";


    public FieldGroupCaptionAlignmentComponentProperty() {
        // Unlike the datatype and resolution properties, this list has no empty entry.
        super("captionAlignment", LEFT, FieldGroup.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(LEFT, LEFT);
        options.put(TOP, TOP);
        return options;
    }
}
