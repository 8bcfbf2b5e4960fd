/*
 * Offers a strict choice of screen ids for a string property. The list starts with an empty entry,
 * then the other screens of the current project, then the screens of all base projects, and each
 * group is sorted.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScreenComponentProperty extends StringComponentProperty {

    public ScreenComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, defaultValue, validBaseClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // LinkedHashMap keeps the options in insertion order.
        Map<Object, String> result = new LinkedHashMap<>();
        result.put("", "");
        List<String> screenIds = new ArrayList<>();
        Module module = screen.getModule();
        for (Screen scr : module.getProject().getScreens()) {
            // The edited screen is left out, but only from the project's own screens.
            if (!scr.getId().equals(screen.getId())) {
                screenIds.add(scr.getId());
            }
        }
        screenIds.stream().sorted().forEach(s -> result.put(s, s));

        List<String> baseScreenIds = new ArrayList<>();
        for (BaseProject baseProject : module.getProject().allBaseProjects()) {
            for (Screen baseScreen : baseProject.getScreens()) {
                baseScreenIds.add(baseScreen.getId());
            }
        }
        // A base id equal to a project id is already a key, so put keeps its earlier position;
        // with ids b, a and a base a, the order is empty, a, b.
        baseScreenIds.stream().sorted().forEach(s -> result.put(s, s));
        return result;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes empty so it matches the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
