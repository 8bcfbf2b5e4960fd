/*
 * Builds the list of property names a data-aware component can bind to, for use as editor choices.
 * The public fillPropertyOptions(dataId, forceLookup, ...) first resolves the component's data
 * datasource through getDatasource. If there is none, it falls back to the fields of a table's
 * meta class found through the entity search index. Otherwise it hands off to the datasource
 * overload, which uses one of three sources: key-value properties, a nested path searched in the
 * root datasource's view, or the datasource's own view. When no view resolves, that overload uses
 * all entity attributes. Each fill method appends names to the caller's list and returns an int
 * that callers carry as a running index; the constructor's component and project are shared by
 * every method.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DataAwarePropertyUtils {

    /**
     * Decides which lookups apply: only DataAware components can yield a datasource, and only
     * AbstractTable components can yield a meta class.
     */
    private Component component;
    /**
     * Used to obtain the StudioProject, EntitySearch and ViewController instances.
     */
    private Project project;

    public DataAwarePropertyUtils(Component component, Project project) {
        this.component = component;
        this.project = project;
    }

    /**
     * A blank dataId means no lookup unless forceLookup is true, in which case the component's own
     * data id is used. Returns index unchanged when neither a datasource nor a meta class is
     * found; on the meta-class path the result is the field count rather than index plus it.
     */
    public int fillPropertyOptions(@Nullable String dataId, boolean forceLookup, List<String> options, int index) {
        AbstractDataDatasource dds = getDatasource(dataId, forceLookup);
        if (dds == null) {
            PsiClass metaClass = getMetaClass();
            if (metaClass == null)
                return index;
            else
                return fillMetaClassOptions(options, metaClass);
        } else {
            return fillPropertyOptions(options, index, dds);
        }
    }

    /**
     * Returns null for non-table components and for tables with no meta class FQN set; otherwise
     * returns whatever EntitySearch finds for that FQN.
     */
    @Nullable
    public PsiClass getMetaClass() {
        if (!(component instanceof AbstractTable))
            return null;

        String metaClassFqn = ((AbstractTable) component).getMetaClass();
        if (metaClassFqn == null)
            return null;

        EntitySearch entitySearch = EntitySearch.getInstance(project);
        return entitySearch.find(metaClassFqn);
    }

    /**
     * Adds the name of each field from MetadataUtil.getActualFields and returns how many names
     * were added.
     */
    private int fillMetaClassOptions(List<String> options, PsiClass metaClass) {
        List<PsiField> allAttributes = MetadataUtil.getActualFields(metaClass);
        allAttributes.forEach(field -> options.add(field.getName()));
        return allAttributes.size();
    }

    /**
     * Key-value datasources take their declared properties directly and return their count. Every
     * other datasource is resolved to an entity, and index is returned unchanged when no entity is
     * found.
     */
    public int fillPropertyOptions(List<String> options, int index, AbstractDataDatasource ds) {
        if (ds.isKeyValueDs()) {
            for (DatasourceProperty prop : ds.getProperties()) {
                options.add(prop.getName());
            }
            return ds.getProperties().size();
        } else {
            StudioProject studioProject = StudioProject.getInstance(project);

            Entity entityDs = ScreenDesignHelper.getEntityDs(studioProject, ds);
            // If a child entity is marked as replacing this one, the child is used, so options
            // reflect the extended entity.
            Entity entity = getOriginalEntity(entityDs, studioProject);
            if (entity == null) {
                return index;
            }

            // Collects the nested property names from this datasource upwards. Example: a chain
            // root <- "orders" <- "items", walked from the "items" datasource, yields [items,
            // orders], which is reversed and joined to "orders.items" and then looked up in the
            // root's view.
            if (ds.isNested()) {
                AbstractDataDatasource curDs = ds;
                List<String> hierarchy = new ArrayList<>();
                while (curDs != null && curDs.isNested()) {
                    hierarchy.add(curDs.getProperty());
                    curDs = curDs.getDatasourceParent();
                }

                // A null curDs means the chain ended without reaching a non-nested root, so there
                // is no view to search and all attributes are offered.
                if (curDs == null)
                    return fillOptionsFromEntityAttrs(options, index, entity);

                // The root datasource's entity and its named view are both needed to resolve the
                // path; if either is missing, all attributes of the nested entity are offered
                // instead.
                Entity parentEntity = curDs.getEntityObj(project);
                if (parentEntity == null || curDs.getViewName() == null
                        || parentEntity.getView(curDs.getViewName()) == null)
                    return fillOptionsFromEntityAttrs(options, index, entity);

                View parentView = parentEntity.getView(curDs.getViewName());
                if (parentView == null)
                    return fillOptionsFromEntityAttrs(options, index, entity);

                Collections.reverse(hierarchy);
                String propertyFqn = Joiner.on('.').join(hierarchy);

                ViewController viewController = ViewController.getInstance(project);
                View.Property property = findPropertyByPath(viewController,
                        parentView.getAllProperties(project), propertyFqn);
                // When the path is found, its explicit sub-properties are added, followed by the
                // properties of its referenced view (if any). When the path is not found, nothing
                // is added and index is returned as it stood.
                if (property != null) {
                    for (View.Property subProperty : property.getSubProperties()) {
                        options.add(subProperty.getName());
                        index++;
                    }
                    if (property.getView() != null)
                        index = fillOptionsFromView(options, index, project, entity, property.getView());
                }
            } else {
                // The view is looked up on the replacing entity first, then copied from the
                // datasource's entity; with no view at all, every attribute is offered.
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
     * Returns null for components that are not DataAware, and when dataId is blank while
     * forceLookup is false. A Filter with no data id but a data loader set is matched by loader id
     * against the root's data set. Otherwise the first datasource in the root whose component id
     * equals dataId is returned.
     */
    @Nullable
    public AbstractDataDatasource getDatasource(@Nullable String dataId, boolean forceLookup) {
        if (!(component instanceof DataAware) || (StringUtils.isBlank(dataId) && !forceLookup))
            return null;

        if (StringUtils.isBlank(dataId))
            dataId = ((DataAware) component).getDataId();

        RootWindow root = RootWindow.getInstance(component);

        if (StringUtils.isBlank(dataId) && component instanceof Filter && StringUtils.isNotBlank(((Filter) component).getDataLoader())) {
            String loaderId = ((Filter) component).getDataLoader();
            for (AbstractData data : root.getAllDataSet()) {
                if (loaderId.equals(data.getLoaderId())) return data;
            }
        }

        for (AbstractDataDatasource dds : root.getAllDataDatasources()) {
            if (Objects.equals(dds.getComponentId(), dataId)) {
                return dds;
            }
        }

        return null;
    }

    /**
     * Anything that is not a BaseEntity, including null, is returned as is. For a BaseEntity, the
     * first child entity flagged isReplaceParent replaces it.
     */
    @Nullable
    public Entity getOriginalEntity(@Nullable Entity entity, StudioProject project) {
        if (!(entity instanceof BaseEntity))
            return entity;
        Entity childEntity = EntityDesignHelper.getChildEntities(project, entity).stream()
                .filter(Entity::isReplaceParent)
                .findFirst().orElse(null);
        return childEntity != null ? childEntity : entity;
    }

    /**
     * originalEntity must not be null. When it lacks the named view, the same-named view of the
     * datasource entity is copied into a new ViewModel and pointed at originalEntity, so the
     * returned view and the entity used for options agree.
     */
    public View getView(Entity datasourceEntity, Entity originalEntity, String viewName) {
        View view = originalEntity.getView(viewName);
        if (view == null && datasourceEntity != null) {
            View datasourceView = datasourceEntity.getView(viewName);
            if (datasourceView != null) {
                view = new ViewModel().copyFrom(datasourceView);
                view.setEntity(originalEntity);
            }
        }
        return view;
    }

    /**
     * Adds names in this order: view properties, meta-property attributes, the id attribute, then
     * the loaded system properties the entity has. index is incremented once per name added.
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

        // The id and the system properties are skipped when already present anywhere in options,
        // including entries added before this call; view and meta-property names are not checked
        // for duplicates.
        EntityAttribute id = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (id != null && !options.contains(id.getName())) {
            options.add(id.getName());
            index++;
        }

        for (String sysProperty : ViewController.LOADED_SYSTEM_PROPERTIES) {
            EntityAttribute attributeEx = entity.getAttributeEx(sysProperty);
            if (attributeEx != null && !options.contains(sysProperty)) {
                options.add(sysProperty);
                index++;
            }
        }

        return index;
    }

    /**
     * Adds every name from getAllAttributes, incrementing index for each.
     */
    private int fillOptionsFromEntityAttrs(List<String> options, int index, Entity entity) {
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            options.add(attribute.getName());
            index++;
        }
        return index;
    }

    /**
     * Depth-first search that compares each property's FQN with the dotted path before recursing
     * into its sub-properties from ViewController.getAllSubproperties. Returns the first match, or
     * null when none matches.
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
