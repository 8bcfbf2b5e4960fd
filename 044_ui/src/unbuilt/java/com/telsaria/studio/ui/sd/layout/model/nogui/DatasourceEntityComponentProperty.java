/*
 * Entity-class property of top-level data datasources, stored in the "class" attribute and read
 * and written through the component's getEntity and setEntity. Its option list offers every
 * non-embeddable project entity, then every non-system-level entity that base projects make
 * suitable for this project. Each group is sorted on its own, and the fully qualified name is both
 * key and label.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceEntity;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatasourceEntityComponentProperty extends StringComponentProperty {

    public DatasourceEntityComponentProperty() {
        super("class", null, HasDatasourceEntity.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        List<Entity> projectEntities = new ArrayList<>();
        StudioProject studioProject = StudioProject.getInstance(screen.getProject());
        for (Entity entity : studioProject.getEntities()) {
            if (!entity.isEmbeddable())
                projectEntities.add(entity);
        }
        Collections.sort(projectEntities);
        List<BaseEntity> baseProjectEntities = new ArrayList<>();
        List<BaseProject> baseProjects = studioProject.allBaseProjects();
        for (BaseProject baseProject : baseProjects) {
            for (BaseEntity baseEntity : baseProject.getSuitableEntities(studioProject)) {
                if (!baseProject.isSystemLevelEntity(baseEntity)) {
                    baseProjectEntities.add(baseEntity);
                }
            }
        }
        Collections.sort(baseProjectEntities);

        // Insertion order keeps project entities ahead of base-project ones; an FQN seen twice
        // keeps its first position.
        Map<Object, String> result = new LinkedHashMap<>();
        projectEntities.forEach(e -> result.put(e.getFqn(), e.getFqn()));
        baseProjectEntities.forEach(e -> result.put(e.getFqn(), e.getFqn()));
        return result;
    }

    @Override
    public boolean isValid(Component component) {
        // Only AbstractDataDatasource instances that are not nested qualify; nested ones and any
        // other component type are rejected even when the inherited check passes.
        return super.isValid(component) && component instanceof AbstractDataDatasource
                && !((AbstractDataDatasource)component).isNested();
    }

    @Override
    public String getGetterName() {
        return "getEntity";
    }

    @Override
    public String getSetterName() {
        return "setEntity";
    }

    @Override
    public int getPositionIndex() {
        return 0;
    }
}
