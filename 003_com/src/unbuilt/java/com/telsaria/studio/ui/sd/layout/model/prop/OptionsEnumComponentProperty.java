/*
 * Builds the choice list for a component's "optionsEnum" attribute from the enum classes of the
 * screen's project and of the projects it builds on.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsEnum;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
        // The empty first entry makes an empty value selectable.
        options.put("", "");

        List<String> enumFqns = new ArrayList<>();

        // Requires a screen whose module has a project; a null screen fails here.
        Module module = screen.getModule();
        for (com.telsaria.studio.common.model.Enum enumeration
                : (List<com.telsaria.studio.common.model.Enum>) (List) module.getProject().getEnums()) {
            enumFqns.add(enumeration.getFqn());
        }
        // The project's own enums come first, sorted by fully qualified name; the LinkedHashMap
        // keeps that order.
        enumFqns.stream().sorted().forEach(fqn -> options.put(fqn, fqn));

        List<String> extEnumFqns = new ArrayList<>();

        for (BaseProject extragedProject : (List<BaseProject>) (List) module.getProject().getBaseProjects()) {
            for (com.telsaria.studio.common.model.Enum enumeration
                    : (Set<com.telsaria.studio.common.model.Enum>) (Set) extragedProject.getEnums()) {
                extEnumFqns.add(enumeration.getFqn());
            }
        }
        // Base project enums follow, sorted separately; an FQN already listed keeps its earlier
        // position when put again.
        extEnumFqns.stream().sorted().forEach(fqn -> options.put(fqn, fqn));

        return options;
    }
}
