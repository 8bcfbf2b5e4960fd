package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

public class ScreenDesignHelper {

    /**
     * The entity a datasource holds. For a nested datasource the property path is walked from the
     * root datasource's entity; null when the datasource has no entity.
     */
    @Nullable
    public static Entity getEntityDs(StudioProject project, @Nullable AbstractDataDatasource ds) {
        if (ds == null) return null;

        if (!ds.isNested()) {
            return ds.getEntityObj(project);
        }

        List<String> propertyPath = new ArrayList<>();
        while (ds != null && ds.isNested()) {
            propertyPath.add(ds.getProperty());
            ds = ds.getDatasourceParent();
        }
        if (ds == null) return null;

        Entity entity = ds.getEntityObj(project);
        if (entity == null) return null;

        // Iterates from the end, so names nearest the root are applied first.
        ListIterator<String> it = propertyPath.listIterator(propertyPath.size());
        while (it.hasPrevious()) {
            String attrName = it.previous();
            if (attrName != null) {
                EntityAttribute attr = entity.getAttributeEx(attrName);
                // An unknown attribute, or one whose type is not an entity, leaves the current
                // entity unchanged.
                if (attr != null) {
                    Datatype datatype = attr.getType();
                    if (datatype instanceof Entity) {
                        entity = (Entity) datatype;
                    }
                }
            }
        }
        return entity;
    }

    /**
     * The project's screens first, then those of every base project. A screen equal to an earlier
     * one is dropped.
     */
    public static List<Screen> getAllScreens(StudioProject project) {
        LinkedHashSet<Screen> screens = new LinkedHashSet<>(project.getScreens());
        for (BaseProject baseProject : project.allBaseProjects()) {
            screens.addAll(baseProject.getScreens());
        }
        return new ArrayList<>(screens);
    }
}
