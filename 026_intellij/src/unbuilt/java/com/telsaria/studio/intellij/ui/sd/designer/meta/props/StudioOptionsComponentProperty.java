/*
 * Strict enumeration property whose allowed values are a fixed list of strings passed to the
 * constructor. Each call to getOptions builds a new ordered set. That set holds an optional empty
 * entry followed by the list's entries.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StudioOptionsComponentProperty extends StudioComponentProperty {

    /**
     * Stored as given; getOptions reads it on each call, so changes to the caller's list show up
     * in later results.
     */
    private List<String> options;

    public StudioOptionsComponentProperty(StudioPropertyInfo propertyInfo,
                                           List<String> options) {
        super(propertyInfo, StudioPropertyType.ENUMERATION, ComponentProperty.Type.STRING);
        this.options = options;
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        Set<Object> objectSet = new LinkedHashSet<>();
        // The blank entry is offered only when the property is optional and has no default.
        if (!isRequired() && getDefaultValue() == null) {
            objectSet.add("");
        }
        // Being a set, it drops repeats: a list of "a", "b", "a" yields "a", "b", and a "" in the
        // list merges with the blank entry added above.
        objectSet.addAll(options);
        return objectSet;
    }
}
