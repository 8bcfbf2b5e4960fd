/*
 * Builds the option list for the "optionsEnum" string property of components that implement
 * HasOptionsEnum. The list starts with an empty entry. Next come the fully qualified names of the
 * project's own enums, sorted. Last come the non-blank enum names from every base project, sorted
 * as a separate group.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsEnum;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OptionsEnumComponentProperty extends StringComponentProperty {

    public OptionsEnumComponentProperty() {
        super("optionsEnum", null, HasOptionsEnum.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        // The empty entry comes first so that no enum can be chosen.
        options.put("", "");

        List<String> enumsList = new ArrayList<>();

        StudioProject sp = StudioProject.getInstance(screen.getModule().getProject());
        sp.getEnums().forEach(e -> enumsList.add(e.getFqn()));
        // Project enums are sorted and inserted before base-project enums, so they always appear
        // first. A base enum with the same name re-puts an existing key, which in a LinkedHashMap
        // keeps that key's earlier position.
        enumsList.stream().sorted().forEach(fqn -> options.put(fqn, fqn));

        List<String> baseEnumsList = new ArrayList<>();
        for (BaseProject bp: sp.allBaseProjects()) {
            bp.getEnums().forEach(e -> {
                // Blank names are filtered only for base-project enums; the project's own enums
                // are added as they are.
                if (StringUtils.isNotBlank(e.getFqn()))
                    baseEnumsList.add(e.getFqn());
            });
        }
        baseEnumsList.stream().sorted().forEach(fqn -> options.put(fqn, fqn));

        return options;
    }
}
