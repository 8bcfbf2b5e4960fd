/*
 * Offers the ids of all project screens as the options for a screen-id property, with a NON_STRICT
 * options type.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StudioScreenIdComponentProperty extends StudioComponentProperty {
    public StudioScreenIdComponentProperty(StudioPropertyInfo pi) {
        super(pi, StudioPropertyType.SCREEN_ID, ComponentProperty.Type.STRING);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.NON_STRICT;
    }

    @Override
    public Collection<String> getOptions(Component component, Screen currentOpenedScreen) {
        // Blank ids are filtered out. The result follows getAllScreens order and is neither sorted
        // nor deduplicated.
        return ScreenDesignHelper.getAllScreens(StudioProject.getInstance(currentOpenedScreen.getProject())).stream()
                .map(Screen::getId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }
}
