/*
 * Supplies the choice list for a picker field's meta class property, which is stored as a plain
 * string. getOptions builds an ordered map in which each key and its label are the same entity
 * name. Names come first from the screen's own project, then from that project's base projects,
 * and each group is sorted separately before it is inserted.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PickerFieldMetaClassComponentProperty extends StringComponentProperty {
    public PickerFieldMetaClassComponentProperty() {
        super("metaClass", null, PickerField.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component c, Screen screen) {
        Map<Object, String> entityOptions = new LinkedHashMap<>();
        // The empty key goes in first, so the list opens with a blank choice.
        entityOptions.put("", "");
        List<String> localEntities = new ArrayList<>();
        Project project = screen.getModule().getProject();
        for (EntityModel e : project.getEntities()) {
            // Embeddable entities are left out of the list.
            if (!e.isEmbeddable()) {
                localEntities.add(e.getName());
            }
        }
        // LinkedHashMap keeps insertion order, so local names "b" and "a" produce the order "",
        // "a", "b".
        localEntities.stream().sorted()
                .forEach(name -> entityOptions.put(name, name));

        List<String> baseEntities = new ArrayList<>();
        for (BaseProject ba: project.getBaseProjects()) {
            Set<BaseEntity> entities = ba.getBaseEntities(project);
            for (BaseEntity e: entities) {
                // Base entities that their base project excludes, or that are mapped superclasses,
                // are skipped. A name already added from the local project keeps its earlier
                // position, because put on an existing key does not move it.
                if (!ba.isExcluded(e) && !e.isMappedSuperclass())
                    baseEntities.add(e.getName());
            }
        }
        baseEntities.stream().sorted()
                .forEach(name -> entityOptions.put(name, name));
        return entityOptions;
    }
}
