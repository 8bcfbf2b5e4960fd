/*
 * Defines a free-text string property that names a datasource. Its suggested values come from
 * ComponentPropertyHelper, narrowed to collection datasources when onlyCollection is set. A
 * missing value reads as an empty string. The property is withheld from Table and Tree classes,
 * and from TokenList classes when the property is optionsDatasource.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;

public class DatasourceComponentProperty extends StringComponentProperty {

    /**
     * Passed unchanged to ComponentPropertyHelper.getDatasourcePropertyOptions. The three-argument
     * constructor leaves it false, so all datasource kinds are offered.
     */
    private boolean onlyCollection;

    public DatasourceComponentProperty(String property, Object defaultValue, Class<?> aClass) {
        this(property, defaultValue, aClass, false);
    }

    public DatasourceComponentProperty(String property, Object defaultValue, Class<?> aClass, boolean onlyCollection) {
        super(property, defaultValue, aClass);
        this.onlyCollection = onlyCollection;
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return ComponentPropertyHelper.getDatasourcePropertyOptions(component, onlyCollection);
    }

    @Override
    protected String getStringValue(Component component) {
        String value = super.getStringValue(component);
        // A null stored value becomes "", so callers always get a string.
        return Strings.nullToEmpty(value);
    }

    @Override
    public boolean isValid(Component component) {
        if (!super.isValid(component))
            return false;
        return true;
    }

    @Override
    public boolean isValid(Class aClass) {
        if (!super.isValid(aClass))
            return false;
        // Table and Tree are rejected whatever the property name. TokenList is rejected only for
        // optionsDatasource, so another datasource property on a TokenList still passes.
        if (Table.class.isAssignableFrom(aClass))
            return false;
        if (Tree.class.isAssignableFrom(aClass))
            return false;
        if (TokenList.class.isAssignableFrom(aClass) && "optionsDatasource".equals(getProperty()))
            return false;
        return true;
    }
}
