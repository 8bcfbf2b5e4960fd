/*
 * String property whose choices are screen ids from the current project and from all its base
 * projects. The list starts with an empty entry and the options type is STRICT. For a Fragment
 * component only fragment screens are offered. The screen being edited is left out of its own
 * project's list. getStringValue reports null as "" to match the empty entry.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.screen.ScreenTypePredicate;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import static java.util.stream.Collectors.toList;

public class ScreenComponentProperty extends StringComponentProperty {

    public ScreenComponentProperty(String name, Object defaultValue, Class<?> componentClass) {
        super(name, defaultValue, componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Computed once and captured by the filters of both streams.
        boolean isFragment = (component instanceof Fragment);
        Set<Object> options = new LinkedHashSet<>();
        options.add("");
        StudioProject project = StudioProject.getInstance(screen.getProject());
        // Own-project ids are sorted and added before base-project ids. For example, own screens b
        // and a with base screen c give "", a, b, c.
        List<String> currentProjectScreenIds = project.getScreens().stream()
                .filter(s -> !s.getId().equals(screen.getId())) //Exclude current screen
                .filter(s -> !isFragment || ScreenTypePredicate.FRAGMENT.test(s)) //Filter out non-fragments for the fragment
                .map(Screen::getId) //Map to screen id
                .sorted() //Sort alphabetically
                .collect(toList());
        options.addAll(currentProjectScreenIds);
        // Unlike the first stream, this one drops blank ids and does not exclude the current
        // screen. An id already added stays in its first position, since the set ignores
        // duplicates.
        List<String> baseProjectScreensIds = project.allBaseProjects().stream()
                .flatMap(baseProject -> baseProject.getScreens().stream())
                .filter(s -> !isFragment || ScreenTypePredicate.FRAGMENT.test(s))
                .map(Screen::getId)
                .filter(StringUtils::isNotBlank)
                .sorted()
                .collect(toList());
        options.addAll(baseProjectScreensIds);
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
