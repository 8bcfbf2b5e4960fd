package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsEnum;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();
        // The empty entry is inserted first, and because a LinkedHashSet keeps first-insertion
        // order, it stays at the head of the result.
        options.add("");

        List<String> project = new ArrayList<>();

        StudioProject studioProject = StudioProject.getInstance(screen.getProject());

        for (com.telsaria.studio.backend.model.Enum m : studioProject.getEnums()) {
            project.add(m.getFqn());
        }

        // sort(null) uses natural String order. Project and base names are sorted separately, so
        // every project enum comes before every base enum.
        project.sort(null);
        options.addAll(project);

        List<String> base = new ArrayList<>();

        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (com.telsaria.studio.backend.model.Enum m : baseProject.getEnums()) {
                // Blank names are filtered out only for base-project enums; project enums are
                // added without this check.
                if (StringUtils.isNotBlank(m.getFqn())) {
                    base.add(m.getFqn());
                }
            }
        }

        base.sort(null);
        // A name already added from the project keeps its earlier position, because the set
        // ignores the duplicate. For example, project [b.B] and base [a.A, b.B] give ["", b.B,
        // a.A].
        options.addAll(base);

        return options;
    }
}
