/*
 * A string property whose strict options are screen ids: an empty entry, the project's screens
 * except the one being edited, then screens from base projects. For a Fragment component, both
 * groups are narrowed to fragment screens. Reading never returns null, because a missing value
 * becomes an empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.screen.ScreenTypePredicate;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ScreenComponentProperty extends StringComponentProperty {
    public ScreenComponentProperty(String property, Object defaultValue, Class<?> managedClasses) {
        super(property, defaultValue, managedClasses);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Fragment components may refer only to fragment screens. Any other component type accepts
        // every screen.
        boolean isFragment = component instanceof Fragment;

        Set<Object> result = new LinkedHashSet<>();
        result.add(StringUtils.EMPTY);

        StudioProject studioProject = StudioProject.getInstance(screen.getProject());
        // The edited screen's own id is left out of this group, and the ids are sorted within the
        // group. Calling equals on s.getId() means a project screen with a null id would throw
        // here.
        studioProject.getScreens().stream()
                .filter(s -> !s.getId().equals(screen.getId()))
                .filter(s -> !isFragment || ScreenTypePredicate.FRAGMENT.test(s))
                .map(Screen::getId)
                .sorted()
                .forEach(result::add);

        // Base-project screens are not checked against the edited screen's id, and blank ids are
        // dropped. An id already added from the project keeps its earlier place.
        studioProject.allBaseProjects().stream()
                .flatMap(p -> p.getScreens().stream())
                .filter(s -> !isFragment || ScreenTypePredicate.FRAGMENT.test(s))
                .map(Screen::getId)
                .filter(StringUtils::isNotBlank)
                .sorted()
                .forEach(result::add);
        return result;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null value becomes the empty string, which matches the empty option offered first.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
