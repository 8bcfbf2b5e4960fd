/*
 * Lists the entities a designer property may name. Options come from the current studio project's
 * own entities and from the entities of each base project, gathered fresh on each call.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StudioEntityComponentProperty extends StudioComponentProperty {

    public StudioEntityComponentProperty(String property, Object defaultValue,
                                         PsiClass componentClass, String caption,
                                         boolean required, boolean editable) {
        super(property, StudioPropertyType.ENTITY_NAME, ComponentProperty.Type.STRING,
              defaultValue, componentClass, caption, required, editable);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.NON_STRICT;
    }

    /**
     * Builds the options in two groups. The project's non-embeddable entities come first, then the
     * base projects' entities that are not system-level. Each group is sorted by its natural
     * ordering before the groups are merged.
     */
    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        List<Entity> entities = new ArrayList<>();
        // The screen must be non-null, because its project selects the StudioProject instance.
        StudioProject studioProject = StudioProject.getInstance(screen.getProject());
        for (Entity entity : studioProject.getEntities()) {
            if (!entity.isEmbeddable()) {
                entities.add(entity);
            }
        }
        Collections.sort(entities);
        List<BaseEntity> baseEntities = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getAllEntities()) {
                if (!baseProject.isSystemLevelEntity(baseEntity)) {
                    baseEntities.add(baseEntity);
                }
            }
        }
        Collections.sort(baseEntities);
        // The LinkedHashSet keeps project entities ahead of base entities and drops any later
        // element equal to one already added.
        Set result = new LinkedHashSet();
        result.addAll(entities);
        result.addAll(baseEntities);
        return result;
    }
}
