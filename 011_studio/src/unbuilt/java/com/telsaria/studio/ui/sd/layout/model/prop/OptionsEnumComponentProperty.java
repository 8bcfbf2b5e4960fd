/*
 * Offers enum class names as non-strict options for components implementing HasOptionsEnum. The
 * names come first from the project of the screen's module and then from that project's base
 * projects.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.EnumDescriptor;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsEnum;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        // A blank entry leads the LinkedHashMap, followed by the project's enum FQNs in sorted
        // order and then the base-project FQNs in their own sorted order. For example, project
        // names "b.X" and "a.Y" with base name "a.A" give "", "a.Y", "b.X", "a.A".
        Map<Object, String> options = new LinkedHashMap<>();
        options.put("", "");

        List<String> names = new ArrayList<>();
        Module module = screen.getModule();
        for (EnumDescriptor ed : module.getProject().getEnums()) {
            names.add(ed.getFqn());
        }
        names.stream().sorted().forEach(name -> options.put(name, name));

        List<String> baseNames = new ArrayList<>();
        // Base projects come back as Object and are cast to BaseProject. A name already added from
        // the project keeps its earlier position, since putting an existing key again does not
        // move it.
        for (Object baseProject : module.getProject().getBaseProjects()) {
            for (EnumDescriptor ed : ((BaseProject) baseProject).getEnums()) {
                baseNames.add(ed.getFqn());
            }
        }
        baseNames.stream().sorted().forEach(name -> options.put(name, name));

        return options;
    }
}
