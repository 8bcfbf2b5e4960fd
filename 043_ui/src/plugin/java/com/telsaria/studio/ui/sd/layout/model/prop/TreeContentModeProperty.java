/*
 * Declares a Tree's contentMode string property, defaulting to TEXT, and offers a fixed list of
 * three values for it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TreeContentModeProperty extends StringComponentProperty {

    /**
     * The same list is returned for every component and screen, because getOptions ignores both
     * arguments.
     */
    private final static List<String> OPTIONS = Arrays.asList(
            "TEXT",
            "PREFORMATTED",
            "HTML"
    );

    public TreeContentModeProperty() {
        super("contentMode", "TEXT", Tree.class);
    }

    @Override
    public OptionsType getOptionsType() {
        // Reported as STRICT together with the fixed OPTIONS list.
        return OptionsType.STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        return OPTIONS;
    }
}
