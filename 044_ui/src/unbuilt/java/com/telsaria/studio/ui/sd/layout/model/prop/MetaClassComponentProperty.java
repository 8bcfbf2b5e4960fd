/*
 * Supplies the "metaClass" string property for picker fields and tables, with no default value.
 * Its options are the names of the entities that EntityUtil.findNotEmbeddableEntities returns for
 * the screen's module project.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.EntityUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MetaClassComponentProperty extends StringComponentProperty {

    public MetaClassComponentProperty() {
        super("metaClass", null, PickerField.class, AbstractTable.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A new map is built on each call, so the options follow the project's entities at that
        // moment. Order follows the set's iteration order.
        Map<Object, String> options = new LinkedHashMap<>();
        Set<Entity> entities = EntityUtil.findNotEmbeddableEntities(screen.getModule().getProject());
        for (Entity entity : entities) {
            // The name is both key and label, so two entities with the same name collapse into one
            // option.
            options.put(entity.getName(), entity.getName());
        }

        return options;
    }
}
