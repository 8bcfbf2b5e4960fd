/*
 * Defines the "view" property of datasource components. Its choices are the names of the views
 * declared on the datasource's entity, looked up in the project model. When the entity replaces a
 * parent entity, the parent's view names are added to the choices. The list is rebuilt whenever
 * the entity property changes. Nested datasources get no choices and are rejected by isValid. The
 * value is read and written through getViewName and setViewName.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceView;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatasourceViewComponentProperty extends StringComponentProperty {
    public DatasourceViewComponentProperty() {
        // The second argument is null here, where some sibling properties pass "" or a constant;
        // the property applies to HasDatasourceView components.
        super("view", null, HasDatasourceView.class);
    }

    @Override
    public OptionsType getOptionsType() {
        // Non-strict, unlike the STRICT lists of the date and field group properties, because the
        // offered view names come from the project model rather than a fixed set.
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        if (!(component instanceof AbstractDataDatasource)) {
            return Collections.emptyMap();
        }

        AbstractDataDatasource datasource = (AbstractDataDatasource) component;
        // Nested datasources get no options, which matches isValid rejecting them below.
        if (datasource.isNested()) {
            return Collections.emptyMap();
        }

        String entityName = datasource.getEntity();
        if (!Strings.isNullOrEmpty(entityName)) {
            // The entity is resolved through the project that owns the screen's module, so the
            // screen must belong to a module with a project.
            StudioProject studioProject =StudioProject.getInstance(screen.getModule().getProject());
            Entity entity = studioProject.getEntity(entityName);
            if (entity != null) {
                List<String> views = new ArrayList<>();
                for (View view : entity.getViews()) {
                    views.add(view.getName());
                }

                Entity parent = entity.getParent();
                // When the entity replaces its parent, the parent's views are merged in, skipping
                // names the child already has. For example, child views [browse, edit] and parent
                // views [_local, edit] give [browse, edit, _local], and sorting then gives
                // [_local, browse, edit].
                if (entity.isReplaceParent() && parent != null) {
                    for (View view : parent.getViews()) {
                        if (!views.contains(view.getName())) {
                            views.add(view.getName());
                        }
                    }
                }
                // Sorting happens before filling the LinkedHashMap, which keeps that alphabetical
                // order for display; each key is the same as its label.
                Collections.sort(views);
                LinkedHashMap<Object, String> result = new LinkedHashMap<>();
                views.forEach(v -> {
                    result.put(v, v);
                });

                return result;
            }
        }
        // Reached when the entity name is null or empty, or when the project has no entity of that
        // name.
        return Collections.emptyMap();
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object newValue, Field valueField,
                                     Component component, Screen screen) {
        // Only an entity change matters, because the view list is derived from the datasource's
        // entity.
        if (!(property instanceof DatasourceEntityComponentProperty)) {
            return;
        }

        // The editor may be a plain select or a lookup picker; for the picker, the options of its
        // inner combo box are the ones refreshed.
        if (valueField instanceof AbstractSelect) {
            refreshOptions((AbstractSelect) valueField, component, screen);
        }
        if (valueField instanceof LookupPickerField) {
            refreshOptions(((LookupPickerField) valueField).getComboBox(), component, screen);
        }
    }

    @Override
    public boolean isValid(Component component) {
        // Besides the base check, the component must be a non-nested AbstractDataDatasource, the
        // same condition getOptions uses.
        return super.isValid(component) && component instanceof AbstractDataDatasource && !((AbstractDataDatasource) component).isNested();
    }

    @Override
    public String getGetterName() {
        // Accessor names are given explicitly as getViewName and setViewName rather than being
        // taken from the property name "view".
        return "getViewName";
    }

    @Override
    public String getSetterName() {
        return "setViewName";
    }

    @Override
    public int getPositionIndex() {
        return 30;
    }
}
