package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DatasourceProperty;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Collects property-name options for a data-aware component, resolving its datasource among the
 * datasources of the screen being designed.
 */
public class DataAwarePropertyUtils {

    private Component component;
    private Screen screen;

    public DataAwarePropertyUtils(Component component, Screen screen) {
        this.component = component;
        this.screen = screen;
    }

    /**
     * Appends option names to options and returns a count. With no resolvable datasource nothing
     * is added and index comes back unchanged.
     */
    public int fillPropertyOptions(@Nullable String dsId, boolean forceLookup, List<String> options, int index) {
        Datasource ds = getDatasource(dsId, forceLookup);
        if (ds == null) {
            return index;
        }
        return fillPropertyOptions(options, index, ds);
    }

    /**
     * Key-value datasources list their declared properties, and the return value is their count
     * alone. Entity datasources add to index. When no entity resolves, nothing is added.
     */
    public int fillPropertyOptions(List<String> options, int index, Datasource ds) {
        if (ds.isKeyValueDs()) {
            for (DatasourceProperty prop : ds.getProperties()) {
                options.add(prop.getName());
            }
            return ds.getProperties().size();
        } else {
            Project project = screen.getModule().getProject();

            Entity entityDs = ScreenDesignHelper.getEntityDs(project, ds);
            Entity entity = getOriginalEntity(entityDs, project);
            if (entity == null) {
                return index;
            }

            // Walks up the nested chain collecting each property name. For example, a datasource
            // on "product" whose parent is nested on "items" yields [product, items]. Reversing
            // that gives the path "items.product", read from the non-nested root.
            if (ds.isNested()) {
                Datasource curDs = ds;
                List<String> hierarchy = new ArrayList<>();
                while (curDs != null && curDs.isNested()) {
                    hierarchy.add(curDs.getProperty());
                    curDs = curDs.getParent();
                }

                // A null here means the chain had no non-nested ancestor, so all attributes of the
                // entity are offered instead.
                if (curDs == null)
                    return fillOptionsFromEntityAttrs(options, index, entity);

                // If the root's entity, view name or view cannot be resolved, fall back to all
                // entity attributes.
                Entity parentEntity = curDs.getEntity();
                if (parentEntity == null || curDs.getViewName() == null
                        || parentEntity.getView(curDs.getViewName()) == null)
                    return fillOptionsFromEntityAttrs(options, index, entity);

                View parentView = parentEntity.getView(curDs.getViewName());

                Collections.reverse(hierarchy);
                String propertyFqn = Joiner.on('.').join(hierarchy);

                ViewController viewController = new ViewController(project);
                View.Property property = findPropertyByPath(viewController,
                        parentView.getAllProperties(project), propertyFqn);
                // When no view property matches the path, nothing is added and index is returned
                // as it was.
                if (property != null) {
                    for (View.Property subProperty : property.getSubProperties()) {
                        options.add(subProperty.getName());
                        index++;
                    }
                    if (property.getView() != null)
                        index = fillOptionsFromView(options, index, project, entity, property.getView());
                }
            } else {
                // Non-nested: use the datasource's view. If none resolves, offer all entity
                // attributes.
                View view = getView(entityDs, entity, ds.getViewName());

                if (view == null)
                    index = fillOptionsFromEntityAttrs(options, index, entity);
                else
                    index = fillOptionsFromView(options, index, project, entity, view);
            }
        }
        return index;
    }

    /**
     * Returns null for components that are not DataAware. A blank dsId also gives null, unless
     * forceLookup is set, in which case the component's own datasource id is used.
     */
    @Nullable
    public Datasource getDatasource(@Nullable String dsId, boolean forceLookup) {
        if (!(component instanceof DataAware) || screen == null || (StringUtils.isBlank(dsId) && !forceLookup))
            return null;

        if (StringUtils.isBlank(dsId))
            dsId = ((DataAware) component).getDatasource();

        // Compared with Objects.equals, so a null id matches only a datasource whose id is also
        // null.
        for (Datasource ds : screen.getAllDatasources()) {
            if (Objects.equals(ds.getId(), dsId)) {
                return ds;
            }
        }

        return null;
    }

    /**
     * For a BaseEntity, returns the first child entity marked as replacing its parent, otherwise
     * the entity itself. Anything else, including null, is returned as given.
     */
    @Nullable
    public Entity getOriginalEntity(@Nullable Entity entity, Project project) {
        if (!(entity instanceof BaseEntity))
            return entity;
        Entity childEntity = EntityDesignHelper.getChildEntities(project, entity).stream()
                .filter(Entity::isReplaceParent)
                .findFirst().orElse(null);
        return childEntity != null ? childEntity : entity;
    }

    /**
     * Looks up viewName on the original entity first. If it is absent there, a copy of the
     * datasource entity's view is bound to the original entity. May return null.
     */
    public View getView(Entity datasourceEntity, Entity originalEntity, String viewName) {
        View view = originalEntity.getView(viewName);
        if (view == null && datasourceEntity != null) {
            View datasourceView = datasourceEntity.getView(viewName);
            if (datasourceView != null) {
                view = new View().copyFrom(datasourceView);
                view.setEntity(originalEntity);
            }
        }
        return view;
    }

    /**
     * Adds view properties and meta properties unconditionally. The id attribute and loaded system
     * properties are added only when their name is not yet anywhere in options, including entries
     * present before this call.
     */
    private int fillOptionsFromView(List<String> options, int index, Project project, Entity entity, View view) {
        for (View.Property property : view.getAllProperties(project)) {
            options.add(property.getName());
            index++;
        }

        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.isMetaProperty()) {
                options.add(attribute.getName());
                index++;
            }
        }

        EntityAttribute id = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (id != null && !options.contains(id.getName())) {
            options.add(id.getName());
            index++;
        }

        for (String sysProperty : ViewPropertiesPanel.LOADED_SYSTEM_PROPERTIES) {
            EntityAttribute attributeEx = entity.getAttributeEx(sysProperty);
            if (attributeEx != null && !options.contains(sysProperty)) {
                options.add(sysProperty);
                index++;
            }
        }

        return index;
    }

    private int fillOptionsFromEntityAttrs(List<String> options, int index, Entity entity) {
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            options.add(attribute.getName());
            index++;
        }
        return index;
    }

    /**
     * Depth-first search of the view property tree for a property whose fqn equals path. The first
     * match in list order wins. Returns null when none matches.
     */
    @Nullable
    private View.Property findPropertyByPath(ViewController viewController, List<View.Property> properties, String path) {
        for (View.Property property : properties) {
            if (Objects.equals(property.getFqn(), path))
                return property;

            List<View.Property> subProperties = viewController.getAllSubproperties(property);
            View.Property propertyByPath = findPropertyByPath(viewController, subProperties, path);
            if (propertyByPath != null)
                return propertyByPath;
        }

        return null;
    }
}
