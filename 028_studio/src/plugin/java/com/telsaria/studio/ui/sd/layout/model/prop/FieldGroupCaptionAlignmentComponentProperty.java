/*
 * Exposes the "captionAlignment" attribute of a FieldGroup as a string property limited to LEFT
 * and TOP, with LEFT as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class FieldGroupCaptionAlignmentComponentProperty extends StringComponentProperty {
    /**
     * The constants are upper case, so the stored value and the offered options must use this
     * exact spelling.
     */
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
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();
        // The default LEFT is offered first, and LinkedHashSet keeps the order LEFT, TOP.
        options.add(LEFT);
        options.add(TOP);
        return options;
    }
}
