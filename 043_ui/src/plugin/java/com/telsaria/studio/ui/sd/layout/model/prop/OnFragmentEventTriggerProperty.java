/*
 * Gives FragmentEventLoadTrigger components the string property onFragmentEvent, with a strict
 * list of allowed values. The list is built once for each instance from the getValue of every
 * FragmentEvent constant, and the same list is returned whatever component or screen is passed.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.FragmentEventLoadTrigger;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

public class OnFragmentEventTriggerProperty extends StringComponentProperty {
    /**
     * The LinkedHashSet keeps the constants in declaration order and stores a repeated value only
     * once. Each getOptions call hands out this same set object.
     */
    private Set<Object> options = StreamEx.of(DataLoadCoordinatorTrigger.FragmentEvent.values())
            .map(DataLoadCoordinatorTrigger.FragmentEvent::getValue)
            .collect(Collectors.toCollection(LinkedHashSet::new));

    public OnFragmentEventTriggerProperty() {
        super("onFragmentEvent", null, FragmentEventLoadTrigger.class);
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
