/*
 * Strict enumeration property limited to five fixed open-mode names. The names are collected in
 * insertion order in the constructor, and getOptions returns that same set on each call. A blank
 * default is replaced by THIS_TAB, so the default is never blank.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StudioOpenModeComponentProperty extends StudioComponentProperty {

    public static final String NEW_TAB = "NEW_TAB";
    public static final String THIS_TAB = "THIS_TAB";
    public static final String DIALOG = "DIALOG";
    public static final String NEW_WINDOW = "NEW_WINDOW";
    public static final String ROOT = "ROOT";

    /**
     * A LinkedHashSet keeps the order of the add calls below (NEW_TAB first, ROOT last) for
     * display.
     */
    private Set<String> options = new LinkedHashSet<>();

    public StudioOpenModeComponentProperty(StudioPropertyInfo propertyInfo) {
        super(propertyInfo, StudioPropertyType.ENUMERATION, ComponentProperty.Type.STRING);
        options.add(NEW_TAB);
        options.add(THIS_TAB);
        options.add(DIALOG);
        options.add(NEW_WINDOW);
        options.add(ROOT);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        // Returns the field itself rather than a fresh set; the component and screen arguments are
        // ignored.
        return options;
    }

    @Override
    public Object getDefaultValue() {
        String value = (String) super.getDefaultValue();
        // Null, empty or whitespace-only defaults become THIS_TAB, e.g. "  " yields "THIS_TAB";
        // any other text is returned as is, even if it is not one of the five options.
        if (StringUtils.isBlank(value)) {
            value = THIS_TAB;
        }
        return value;
    }
}
