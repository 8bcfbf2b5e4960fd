/*
 * Builds a strict list of screen ids for a string property. An empty entry comes first, then the
 * current project's other screens in sorted order, then the screens of all base projects in sorted
 * order. The LinkedHashMap keeps that order for the picker. An id found in both groups keeps its
 * first position, because put on an existing key does not move it. Reads turn null into an empty
 * string, so an unset value matches the empty entry.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ScreenComponentProperty extends StringComponentProperty {

    public ScreenComponentProperty(String property, Object defaultValue, Class<?> targetComponent) {
        super(property, defaultValue, targetComponent);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        // This empty entry lets the value be cleared.
        options.put("", "");

        List<String> screens = new ArrayList<>();
        StudioProject project = StudioProject.getInstance(screen.getProject());
        project.getScreens().stream()
                .filter(sc -> !sc.getId().equals(screen.getId()))
                .forEach(sc -> screens.add(sc.getId()));
        screens.stream()
                .sorted()
                .forEach(wc -> { String ignore = options.put(wc, wc); });

        List<String> screensOfLibs = new ArrayList<>();
        for (BaseProject baseProject : project.allBaseProjects()) {
             baseProject.getScreens()
                     .forEach(c -> screensOfLibs.add(c.getId()));
        }

        screensOfLibs.stream()
                .filter(StringUtils::isNotBlank)
                .sorted()
                .forEach(wc -> { String ignore = options.put(wc, wc); });
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
