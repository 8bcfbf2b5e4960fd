/*
 * Defines the "likeClause" string property of value-changed load triggers. It is strict: only a
 * blank entry or the names of the three LikeClause constants listed here can be chosen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ComponentValueChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class LikeClauseProperty extends StringComponentProperty {
    /**
     * Filled once in the constructor; getOptions hands out this same set on every call rather than
     * a copy.
     */
    private Set<Object> options = new LinkedHashSet<>();

    public LikeClauseProperty() {
        super("likeClause", null, ComponentValueChangedLoadTrigger.class);
        // Insertion order gives the list shown: blank, then NONE, CASE_SENSITIVE,
        // CASE_INSENSITIVE.
        options.add("");
        options.add(DataLoadCoordinatorTrigger.LikeClause.NONE.name());
        options.add(DataLoadCoordinatorTrigger.LikeClause.CASE_SENSITIVE.name());
        options.add(DataLoadCoordinatorTrigger.LikeClause.CASE_INSENSITIVE.name());
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        return options;
    }
}
