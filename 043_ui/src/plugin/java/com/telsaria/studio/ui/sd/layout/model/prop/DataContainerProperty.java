/*
 * Describes a string property whose options are data container ids. When onlyCollection is set,
 * the options are limited to collection containers. The value never reads as null, and the
 * property is withheld from several component kinds.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;

public class DataContainerProperty extends StringComponentProperty {

    /**
     * When true, getOptions keeps only containers whose isCollection is true; when false every
     * container offered by the helper passes.
     */
    private boolean onlyCollection;

    public DataContainerProperty(String name,
                                 Object defaultValue,
                                 Class<?> clazz,
                                 boolean onlyCollection) {
        super(name, defaultValue, clazz);
        this.onlyCollection = onlyCollection;
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component c, Screen model) {
        return ComponentPropertyHelper.getDataContainerPropertyOptions(c,
                x -> !onlyCollection || x.isCollection());
    }

    @Override
    protected String getStringValue(Component component) {
        // A null from the base class becomes the empty string, so callers never see null here.
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    @Override
    public boolean isValid(Class clazz) {
        // Rejected for token lists only when this instance is bound to optionsContainer, and
        // always rejected for filters and for classes marked as not supporting data containers.
        return super.isValid(clazz) && !(TokenList.class.isAssignableFrom(clazz) &&
                "optionsContainer".equals(super.getProperty())) &&
                !DataAware.DataContainerUnsupported.class.isAssignableFrom(clazz) &&
                !HasOptionsDatasource.DataContainerUnsupported.class.isAssignableFrom(clazz) &&
                !Filter.class.isAssignableFrom(clazz);
    }
}
