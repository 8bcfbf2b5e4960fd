/*
 * Property that edits the entity class of top-level data datasources. It is stored in the 'class'
 * XML attribute and accessed on the component through getEntity and setEntity. Its options are the
 * project's entities followed by the base projects' entities, offered as a non-strict choice. It
 * reports position index 0.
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
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DatasourceEntityComponentProperty extends StringComponentProperty {

    public DatasourceEntityComponentProperty() {
        // No default value; HasDatasourceEntity is passed as the valid class.
        super("class", null, HasDatasourceEntity.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return getEntities(screen.getProject());
    }

    /**
     * The project's non-embeddable entities, then the base projects' suitable ones, each sorted.
     */
    public static Collection<Object> getEntities(Project project) {
        List<Entity> projectEntities = new ArrayList<>();
        StudioProject studioProject = StudioProject.getInstance(project);
        for (Entity entity : studioProject.getEntities()) {
            // Embeddable entities are left out of the choices.
            if (!entity.isEmbeddable()) {
                projectEntities.add(entity);
            }
        }
        Collections.sort(projectEntities);

        List<BaseEntity> baseEntities = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (BaseEntity entity : baseProject.getSuitableEntities(studioProject)) {
                // System-level entities of base projects are skipped as well.
                if (!baseProject.isSystemLevelEntity(entity)) {
                    baseEntities.add(entity);
                }
            }
        }
        Collections.sort(baseEntities);

        // Insertion order keeps the sorted project entities ahead of the sorted base entities, and
        // an entity equal to one already added is not repeated.
        Set<Object> entityList = new LinkedHashSet<>();
        entityList.addAll(projectEntities);
        entityList.addAll(baseEntities);

        return entityList;
    }

    @Override
    public boolean isValid(Component component) {
        // Also requires an AbstractDataDatasource that is not nested, so nested datasources do not
        // get this property.
        return super.isValid(component) && component instanceof AbstractDataDatasource && !((AbstractDataDatasource) component).isNested();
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
