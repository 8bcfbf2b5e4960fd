/*
 * String "border" property for FieldGroup components, limited to "hidden" and "visible", with
 * "hidden" as the default.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldGroupBorderComponentProperty extends StringComponentProperty {

    public static final String BORDER = "border";
    public static final String VISIBLE = "visible";
    public static final String HIDDEN = "hidden";

    public FieldGroupBorderComponentProperty() {
        super(BORDER, HIDDEN, FieldGroup.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // There is no blank entry, unlike other option lists here, so the choice is always one of
        // the two values. Insertion order puts the default, hidden, first.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(HIDDEN, HIDDEN);
        options.put(VISIBLE, VISIBLE);
        return options;
    }
}
