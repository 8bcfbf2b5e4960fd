/*
 * Provides a strict list of screen ids for a string property whose name, default and component
 * class come from the caller. The options are an empty entry, every other screen of the edited
 * screen's project, and every screen of that project's base projects.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.ArtifactGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.HashMap;
import java.util.Map;

public class ScreenComponentProperty extends StringComponentProperty {

    public ScreenComponentProperty(String property, Object defaultValue, Class<?> component) {
        super(property, defaultValue, component);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A HashMap gives no set order, and a base-project screen with the same id as a project
        // screen collapses into one entry.
        Map<Object, String> options = new HashMap<>();

        options.put("", "");

        //collect screens from application model
        Module module = screen.getModule();
        for (Screen scr : module.getProject().getScreens()) {
            //don't add edited screen to list
            if (!scr.getId().equals(screen.getId())) {
                options.put(scr.getId(), scr.getId());
            }
        }
        //collect screens from base projects
        for (ArtifactGroup baseProject : module.getProject().getBaseProjects()) {
            for (Screen scr : baseProject.getScreens()) {
                options.put(scr.getId(), scr.getId());
            }
        }

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
