/*
 * Edits the class attribute of a datasource-holding component, stored through getEntity and
 * setEntity, and suggests entities as non-strict options. The suggestions put the project's own
 * non-embeddable entities first, sorted, followed by the sorted suitable entities of every base
 * project, with no entity repeated. The property applies only to AbstractDataDatasource components
 * that are not nested.
 */
package com.telsaria.studio.ui.sd.layout.model.nogui;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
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

import org.jetbrains.annotations.NotNull;

public class DatasourceEntityComponentProperty extends StringComponentProperty
{
    public DatasourceEntityComponentProperty() {
        super("class", null, HasDatasourceEntity.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(final Component component, final Screen screen) {
        return DatasourceEntityComponentProperty.getEntities(screen.getProject());
    }

    @NotNull
    public static Collection<Object> getEntities(final Project project) {
        final List<Entity> result = new ArrayList<>();
        final StudioProject studioProject = StudioProject.getInstance(project);
        for (final Entity entity : studioProject.getProjectEntities()) {
            // Embeddable project entities are left out, while base-project entities are taken just
            // as the base projects return them.
            if (!entity.isEmbeddable()) {
                result.add(entity);
            }
        }
        // The project list and the base list are sorted separately, each by the entities' natural
        // ordering.
        Collections.sort(result);
        final List all = new ArrayList<>();
        for (final BaseProject base : studioProject.allBaseProjects()) {
            all.addAll(base.getSuitableEntities(studioProject));
        }
        Collections.sort(all);
        // Insertion order keeps project entities ahead of base ones, and an entity that appears in
        // both lists stays once, at its project-list position.
        final Set<Object> set = new LinkedHashSet<>();
        set.addAll(result);
        set.addAll(all);
        return set;
    }

    @Override
    public boolean isValid(final Component component) {
        // A nested datasource is rejected even when the accepted-class check passes.
        return super.isValid(component) && component instanceof AbstractDataDatasource && !((AbstractDataDatasource)component).isNested();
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
