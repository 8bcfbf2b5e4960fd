/*
 * Offers entity names as choices for a picker field's metaClass property, with each name used as
 * both key and label. The list opens with an empty entry, then the current project's entities,
 * then those of its base projects, and each group is sorted separately.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents {@code metaClass} property in PickerField component.
 */
public class PickerFieldMetaClassComponentProperty extends StringComponentProperty {

    public PickerFieldMetaClassComponentProperty() {
        super("metaClass", null, PickerField.class);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // Define response object
        Map<Object, String> options = new LinkedHashMap<>();

        // Add empty value
        options.put("", "");

        // Get actual entities system-wide
        List<String> entityOptions = new ArrayList<>();
        StudioProject studioProject = StudioProject.getInstance(screen.getModule().getProject());
        for (Entity entity : studioProject.getEntities()) {
            // Embeddable entities and entities without a name are skipped.
            if (!entity.isEmbeddable() && entity.getName() != null) {
                entityOptions.add(entity.getName());
            }
        }

        // Sort and add local project entities
        entityOptions.stream().sorted().forEach(entityClass -> options.put(entityClass, entityClass));
        // The list is emptied so the second group is sorted apart from the first.
        entityOptions.clear();

        // Get actual entities from dependency projects
        List<BaseProject> baseProjects = studioProject.allBaseProjects();

        for (BaseProject project : baseProjects) {
            Collection<BaseEntity> suitableEntities = project.getSuitableEntities(studioProject);
            for (BaseEntity baseEntity : suitableEntities) {
                // Base entities are skipped when their project marks them as system level, when
                // they are mapped superclasses, or when they have no name.
                if (!project.isSystemLevelEntity(baseEntity)
                        && !baseEntity.isMappedSuperclass() && baseEntity.getName() != null) {
                    entityOptions.add(baseEntity.getName());
                }
            }
        }

        // Sort and add dependency projects entities
        entityOptions.stream().sorted().forEach(entityClass -> options.put(entityClass, entityClass));

        // The LinkedHashMap keeps insertion order, and a name found in both groups stays at its
        // first position because put on an existing key does not move it. Sorting uses plain
        // String order, so crm_Client comes before sales_Order and uppercase letters come before
        // lowercase ones.
        return options;
    }
}
