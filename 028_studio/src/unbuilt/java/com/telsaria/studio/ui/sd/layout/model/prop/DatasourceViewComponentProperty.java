/*
 * Exposes a datasource's "view" attribute, read and written through getViewName and setViewName,
 * and suggests the names of views known for the datasource's entity. Suggestions come from the
 * StudioProject model: the entity's own views, plus its parent's views when the entity replaces
 * its parent, sorted by name. Unlike the fixed lists elsewhere, the options type is NON_STRICT.
 * When the entity property changes, otherPropertyChanged recomputes the suggestions from the
 * component's current entity and clears a view name that is no longer among them.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceView;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatasourceViewComponentProperty extends StringComponentProperty {

    public DatasourceViewComponentProperty() {
        // The property is declared for HasDatasourceView, but isValid narrows it to non-nested
        // AbstractDataDatasource components.
        super("view", null, HasDatasourceView.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // Other component types and nested datasources get no suggestions, which matches the rule
        // in isValid.
        if (!(component instanceof AbstractDataDatasource))
            return Collections.emptySet();
        AbstractDataDatasource dataDatasource = (AbstractDataDatasource) component;
        if (dataDatasource.isNested())
            return Collections.emptySet();
        String entity = ((AbstractDataDatasource) component).getEntity();
        // An unset entity, or one the project does not know, falls through to the empty set at the
        // end.
        if (!Strings.isNullOrEmpty(entity)) {
            StudioProject studioProject = StudioProject.getInstance(screen.getModule().getProject());
            Entity entityInstance = studioProject.getEntity(entity);
            if (entityInstance != null) {
                List<String> viewNames = new ArrayList<>();
                for (View view : entityInstance.getViews()) {
                    viewNames.add(view.getName());
                }
                Entity parent = entityInstance.getParent();
                // Parent views are added only when the entity replaces its parent and a parent
                // exists. A name the entity already defines is not added again. For example,
                // entity views [b, a] and parent views [a, c] give [a, b, c] after sorting.
                if (entityInstance.isReplaceParent() && parent != null) {
                    for (View view : parent.getViews()) {
                        if (!viewNames.contains(view.getName())) {
                            viewNames.add(view.getName());
                        }
                    }
                }
                Collections.sort(viewNames);
                // LinkedHashSet keeps the sorted order and merges any duplicate names among the
                // entity's own views.
                return new LinkedHashSet<>(viewNames);
            }
        }
        return Collections.emptySet();
    }

    @Override
    public boolean isValid(Component component) {
        // This is the same rule as getOptions: the view is valid only on data datasources that are
        // not nested.
        return super.isValid(component) && component instanceof AbstractDataDatasource && !((AbstractDataDatasource) component).isNested();
    }

    @Override
    public String getGetterName() {
        return "getViewName";
    }

    @Override
    public String getSetterName() {
        return "setViewName";
    }

    @Override
    public int getPositionIndex() {
        // The index is 30, which places the view among the datasource properties.
        return 30;
    }

    // When the entity changes, drop a view name that the new entity does not offer
    @Override
    public void otherPropertyChanged(ComponentProperty componentProperty, Object obj, Object value,
                                     ComponentProperty.ValueHolder valueHolder, Component component, Screen screen) {
        // The method reacts only to changes of the entity property on a data datasource.
        if (!(componentProperty instanceof DatasourceEntityComponentProperty))
            return;
        if (!(component instanceof AbstractDataDatasource))
            return;
        AbstractDataDatasource dataDatasource = (AbstractDataDatasource) component;
        Collection<Object> options = getOptions(component, screen);
        String viewName = dataDatasource.getViewName();
        // A blank name is left alone. A non-blank name missing from the new options is cleared
        // through valueHolder rather than on the component. For example, view "x" against views
        // [a, b] is cleared, and with no entity the options are empty, so any non-blank name is
        // cleared.
        if (StringUtils.isNotBlank(viewName) && !options.contains(viewName)) {
            valueHolder.setValue(null);
        }
    }
}
