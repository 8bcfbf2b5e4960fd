/*
 * Lists the entity names that a PickerField's "metaClass" property may take, in non-strict mode.
 * The options start with a blank entry. Next come the project's non-embeddable, named entities,
 * sorted by name. Last come the named entities from base projects that suit this project, are not
 * system-level and are not mapped superclasses, also sorted.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PickerFieldMetaClassComponentProperty extends StringComponentProperty {

    public PickerFieldMetaClassComponentProperty() {
        super("metaClass", null, PickerField.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> result = new LinkedHashMap<>();
        result.put("", "");

        List<String> projectEntitiesList = new ArrayList<>();
        Project project = screen.getModule().getProject();
        for (Entity entity : project.getEntities()) {
            // Entities with a null name are skipped, since the name serves as both key and label.
            if (!entity.isEmbeddable() && entity.getName() != null)
                projectEntitiesList.add(entity.getName());
        }

        projectEntitiesList.stream().sorted().forEach(e -> result.put(e, e));

        List<String> baseEntities = new ArrayList<>();
        for (BaseProject baseProject : project.allBaseProjects()) {
            // Only entities the base project reports as suitable for the current project are
            // considered.
            for (BaseEntity baseEntity : baseProject.getSuitableEntities(project)) {
                if (!baseProject.isSystemLevelEntity(baseEntity) && !baseEntity.isMappedSuperclass() && baseEntity.getName() != null)
                    baseEntities.add(baseEntity.getName());
            }
        }
        // A base name equal to a project entity name is not added again. The LinkedHashMap keeps
        // the earlier, project-section position.
        baseEntities.stream().sorted().forEach(s -> result.put(s, s));

        return result;
    }
}
