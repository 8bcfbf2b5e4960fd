package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A strict string property whose choices are screen ids. The empty entry comes first, then the
 * sorted ids of the other screens in the module's project, then the sorted ids of screens in its
 * base projects. The LinkedHashMap keeps that order. getStringValue maps null to "" so an unset
 * value matches the empty entry.
 */
public class ScreenComponentProperty extends StringComponentProperty {

    public ScreenComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
        super(property, defaultValue, componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        options.put("", "");
        List<String> entityScreenIds = new ArrayList<>();
        Module module = screen.getModule();
        for (Screen projectScreen : module.getProject().getScreens()) {
            // The screen being edited is left out; project screens "b", the current one and "a"
            // give options "a" then "b".
            if (!projectScreen.getId().equals(screen.getId()))
                entityScreenIds.add(projectScreen.getId());
        }
        entityScreenIds.stream().sorted().forEach((id) -> options.put(id, id));
        List<String> libraryScreenIds = new ArrayList<>();
        Set<BaseProject> baseProjects = module.getProject().getBaseProjects();
        for (BaseProject baseProject: baseProjects) {
        	Set<Screen> libraryScreens = baseProject.getScreens();
        	for(Screen libraryScreen: libraryScreens) {
        		libraryScreenIds.add(libraryScreen.getId());
        	}
        }
        // Library ids are added after the project ids; if an id is already present, putting it
        // again keeps its earlier position in the LinkedHashMap.
        libraryScreenIds.stream().sorted().forEach((id) -> options.put(id, id));

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
