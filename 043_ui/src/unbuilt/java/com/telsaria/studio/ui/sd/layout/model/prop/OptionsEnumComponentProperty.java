/*
 * Suggests enum class names for the optionsEnum property of HasOptionsEnum components, without
 * limiting the user to them. The list starts with an empty entry, then the project's own enum
 * names sorted, then the names from all base projects sorted as a separate group. As a result,
 * project enums always come before base-project enums.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsEnum;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OptionsEnumComponentProperty extends StringComponentProperty {
    public OptionsEnumComponentProperty() {
        super("optionsEnum", null, HasOptionsEnum.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // The LinkedHashSet keeps the three groups in order. A name found in both groups keeps its
        // first place, in the project group.
        Set<Object> options = new LinkedHashSet<>();
        options.add(StringUtils.EMPTY);

        List<String> enums = new ArrayList<>();
        // The enums are read from the StudioProject of the project that the screen's module
        // belongs to.
        StudioProject studioProject = StudioProject.getInstance(screen.getModule().getProject());
        for (com.telsaria.studio.backend.model.Enum e : studioProject.getEnums()) {
            enums.add(e.getFqn());
        }
        // This is natural String order, so uppercase comes before lowercase. For example,
        // com.a.Zeta sorts before com.a.alpha.
        Collections.sort(enums);
        options.addAll(enums);

        List<String> baseProjectsEnums = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (com.telsaria.studio.backend.model.Enum e : baseProject.getEnums()) {
                // Blank names from base projects are left out.
                if (StringUtils.isNotBlank(e.getFqn())) {
                    baseProjectsEnums.add(e.getFqn());
                }
            }
        }
        Collections.sort(baseProjectsEnums);
        options.addAll(baseProjectsEnums);

        return options;
    }
}
