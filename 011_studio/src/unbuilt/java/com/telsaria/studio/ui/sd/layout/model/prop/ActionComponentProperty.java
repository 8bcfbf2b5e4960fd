/*
 * String property whose strict option list holds action ids: the actions declared on the screen
 * plus the values this property already has on components under the enclosing layout.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Action2;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.Map;
import java.util.TreeMap;

public class ActionComponentProperty extends StringComponentProperty {
    public ActionComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, defaultValue, validBaseClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    /**
     * The TreeMap sorts the options and merges duplicates, so an id that is both declared on the
     * screen and used by a component appears once; the empty entry sorts before any non-empty
     * string id. screen must be non-null.
     */
    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> result = new TreeMap<>();
        result.put("", "");
        fillFromScreen(screen, result);
        fillFromComponents(component, result);
        return result;
    }

    private void fillFromScreen(Screen screen, Map<Object, String> result) {
        for (Action2 action : screen.getActions()) {
            result.put(action.getId(), action.getId());
        }
    }

    private void fillFromComponents(Component component, Map<Object, String> result) {
        // When no enclosing layout is found, only the screen's actions are offered.
        Layout mainLayout = ModelHelper.findLayout(component);
        if (mainLayout != null) {
            iterateContainer(mainLayout, result);
        }
    }

    @SuppressWarnings("unchecked")
    private void iterateContainer(ComponentContainer container, Map<Object, String> result) {
        // Visits every descendant of the layout and collects the non-null values of this same
        // property.
        ModelHelper.acceptChildrenRecursively(container, new ComponentVisitor() {
            @Override
            public void visit(Component component, ComponentContainer parent) {
                Object value = ActionComponentProperty.this.getValue(component);
                if (value != null) {
                    result.put(value, value.toString());
                }
            }
        });
    }

    @Override
    protected String getStringValue(Component component) {
        // A missing value reads as an empty string rather than null.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
