/*
 * Offers enum class names as non-strict choices for the "optionsEnum" property of HasOptionsEnum
 * components. The list starts with a blank entry. It then holds the project's own enums sorted by
 * fully qualified name, followed by the enums of all base projects sorted separately.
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
        Map<Object, String> result = new LinkedHashMap<>();
        result.put("", "");

        List<String> enumsList = new ArrayList<>();
        Module module = screen.getModule();
        // screen must belong to a module that has a project, because both are dereferenced without
        // checks.
        for (com.telsaria.studio.common.model.Enum anEnum : module.getProject().getEnums()) {
            enumsList.add(anEnum.getFqn());
        }
        enumsList.stream().sorted().forEach(s -> result.put(s, s));

        List<String> baseEnums = new ArrayList<>();
        for (BaseProject baseProject : module.getProject().allBaseProjects()) {
            for (com.telsaria.studio.common.model.Enum baseEnum : baseProject.getEnums()) {
                baseEnums.add(baseEnum.getFqn());
            }
        }
        // result is a LinkedHashMap, so a name already added from the project keeps its earlier
        // position if a base project repeats it. For example, project enums [b.B, a.A] and base
        // enums [a.A, c.C] give blank, a.A, b.B, c.C.
        baseEnums.stream().sorted().forEach(s -> result.put(s, s));

        return result;
    }
}
