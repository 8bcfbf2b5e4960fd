/*
 * Lists the entity names a PickerField's "metaClass" attribute can take. After a leading empty
 * entry come the current project's entities, then those of its base projects, each group sorted by
 * name.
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
import java.util.Collection;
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
        Map<Object, String> options = new LinkedHashMap<>();
        options.put("", "");

        List<String> entityNames = new ArrayList<>();

        Project project = screen.getModule().getProject();
        for (Entity entity : (List<Entity>) (List) project.getEntities()) {
            // Embeddable and unnamed entities are skipped.
            if (!(entity.isEmbeddable()) && entity.getName() != null) {
                entityNames.add(entity.getName());
            }
        }
        // Sorted as a block so own entities always precede base project entities in the
        // LinkedHashMap.
        entityNames.stream().sorted().forEach(metaClass -> options.put(metaClass, metaClass));

        List<String> extEntityNames = new ArrayList<>();

        for (BaseProject extragedProject : (List<BaseProject>) (List) project.getBaseProjects()) {
            // Base project entities are resolved against the current project; besides embeddables
            // and unnamed ones, mapped superclasses are left out too.
            for (BaseEntity extragedEntity : (Collection<BaseEntity>) (Collection) extragedProject.getEntities(project)) {
                if (!(extragedProject.isEmbeddable(extragedEntity)) && !(extragedEntity.isMappedSuperclass()) && extragedEntity.getName() != null) {
                    extEntityNames.add(extragedEntity.getName());
                }
            }
        }
        // A name already present from the current project keeps its first position when put again.
        extEntityNames.stream().sorted().forEach(metaClass -> options.put(metaClass, metaClass));

        return options;
    }
}
