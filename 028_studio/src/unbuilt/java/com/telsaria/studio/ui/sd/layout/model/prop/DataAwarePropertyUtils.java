/*
 * Collects the property names a data-bound component can bind to into a caller's list, returning a
 * running count. fillPropertyOptions resolves a data container through getDatasource; without one
 * it falls back to the fields of a table's meta class. Key-value containers give their property
 * names directly. Other containers resolve their entity, swapped for a replacing child entity.
 * Names are then taken from the container's view, from a view property reached along a nested
 * path, or from all entity attributes.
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
     * The component whose binding is inspected. getDatasource acts only for DataAware components
     * and getMetaClass only for AbstractTable components.
     */
    private Component component;
    private Project project;

    public DataAwarePropertyUtils(Component component, Project project) {
        this.component = component;
        this.project = project;
    }

    /**
     * When no container is found and the table has no meta class, options is left untouched and
     * optionsCount is returned as given.
     */
    public int fillPropertyOptions(@Nullable String datasourceId, boolean containersOnly, List<String> options, int optionsCount) {
        AbstractDataDatasource datasource = getDatasource(datasourceId, containersOnly);
        if (datasource == null) {
            PsiClass metaClass = getMetaClass();
            if (metaClass == null) {
                return optionsCount;
            }

            return fillMetaClassOptions(options, metaClass);
        }

        return fillPropertyOptions(options, optionsCount, datasource);
    }

    /**
     * Returns null for any component that is not a table and for a table with no meta class name.
     * Otherwise the name is looked up through the project's entity search.
     */
    @Nullable
    public PsiClass getMetaClass() {
        if (!(component instanceof AbstractTable)) {
            return null;
        }
        String metaClassFqn = ((AbstractTable) component).getMetaClass();
        if (metaClassFqn == null) {
            return null;
        }
        return EntitySearch.getInstance(project).find(metaClassFqn);
    }

    /**
     * Adds the name of each field MetadataUtil reports for the class and returns how many fields
     * were added.
     */
    private int fillMetaClassOptions(List<String> options, PsiClass pc) {
        List<PsiField> actualFields = MetadataUtil.getActualFields(pc);
        actualFields.forEach(f -> options.add(f.getName()));
        return actualFields.size();
    }

    /**
     * Key-value containers list their declared property names and return that count. For other
     * containers, optionsCount is returned unchanged when no entity can be resolved.
     */
    public int fillPropertyOptions(List<String> options, int optionsCount, AbstractDataDatasource datasource) {
        if (datasource.isKeyValueDs()) {
            for (DatasourceProperty property : datasource.getProperties()) {
                options.add(property.getName());
            }
            return datasource.getProperties().size();
        }

        StudioProject canvas = StudioProject.getInstance(project);
        Entity entityDs = ScreenDesignHelper.getEntityDs(canvas, datasource);

        // Swaps a base entity for a child that replaces it, so the names come from the entity
        // actually in use.
        Entity entity = getOriginalEntity(entityDs, canvas);

        if (entity == null) {
            return optionsCount;
        }

        // Nested containers take names from the view of the nearest non-nested ancestor, following
        // the chain of property names down to this container. If any link is missing, all entity
        // attributes are used instead.
        if (datasource.isNested()) {
            AbstractDataDatasource parent = datasource;

            List<String> properties = new ArrayList<>();
            while (parent != null && parent.isNested()) {
                properties.add(parent.getProperty());

                parent = parent.getDatasourceParent();
            }

            if (parent == null) {
                return fillOptionsFromEntityAttrs(options, optionsCount, entity);
            }

            Entity parentEntity = parent.getEntityObj(project);
            if (parentEntity == null || parent.getViewName() == null
                    || parentEntity.getView(parent.getViewName()) == null) {
                return fillOptionsFromEntityAttrs(options, optionsCount, entity);
            }

            View view = parentEntity.getView(parent.getViewName());

            if (view == null) {
                return fillOptionsFromEntityAttrs(options, optionsCount, entity);
            }

            // Properties were collected from the innermost container outward. Reversing them gives
            // the path from the top, so a collected list of address then customer becomes
            // customer.address.
            Collections.reverse(properties);
            String fqn = Joiner.on('.').join(properties);

            // When no property matches the path, nothing is added and optionsCount is returned as
            // passed.
            View.Property property = findPropertyByPath(ViewController.getInstance(project), view.getAllProperties(project), fqn);

            if (property != null) {
                for (View.Property subproperty : property.getSubProperties()) {
                    options.add(subproperty.getName());
                    optionsCount++;
                }

                // A view attached to the matched property also contributes names, read against
                // this container's entity.
                if (property.getView() != null) {
                    optionsCount = fillOptionsFromView(options, optionsCount, project, entity, property.getView());
                }
            }
        } else {
            // Top-level containers use their named view and fall back to every attribute of the
            // entity when no such view exists.
            View view = getView(entityDs, entity, datasource.getViewName());
            if (view == null) {
                optionsCount = fillOptionsFromEntityAttrs(options, optionsCount, entity);
            } else {
                optionsCount = fillOptionsFromView(options, optionsCount, project, entity, view);
            }
        }
        return optionsCount;
    }


    /**
     * Returns null for non-DataAware components, and for a blank id unless containersOnly is set.
     */
    @Nullable
    public AbstractDataDatasource getDatasource(@Nullable String datasourceId, boolean containersOnly) {
        if (!(component instanceof DataAware)) {
            return null;
        }

        if (StringUtils.isBlank(datasourceId) && !containersOnly) {
            return null;
        }

        // With containersOnly, a blank id falls back to the component's own data id.
        if (StringUtils.isBlank(datasourceId)) {
            datasourceId = ((DataAware) component).getDataId();
        }

        RootWindow rootWindow = RootWindow.getInstance(component);

        // A filter with no data id is matched to the first data container whose loader id equals
        // the filter's data loader.
        if (StringUtils.isBlank(datasourceId) && component instanceof Filter) {
            if (StringUtils.isNotBlank(((Filter) component).getDataLoader())) {
                String loader = ((Filter) component).getDataLoader();
                for (AbstractData data : rootWindow.getAllDataSet()) {
                    if (loader.equals(data.getLoaderId())) {
                        return data;
                    }
                }
            }
        }

        for (AbstractDataDatasource datasource : rootWindow.getAllDataDatasources()) {
            if (Objects.equals(datasource.getComponentId(), datasourceId)) {
                return datasource;
            }
        }
        return null;
    }

    /**
     * Only a BaseEntity is replaced, by its first child entity marked isReplaceParent. Other
     * entities and null come back unchanged.
     */
    @Nullable
    public Entity getOriginalEntity(@Nullable Entity entityDs, StudioProject project) {
        Entity entity = entityDs;

        if (entity instanceof BaseEntity) {
            for (Entity childEntity : EntityDesignHelper.getChildEntities(project, entityDs)) {
                if (childEntity.isReplaceParent()) {
                    entity = childEntity;
                    break;
                }
            }
        }
        return entity;
    }

    /**
     * originalEntity must be non-null, which the caller checks first. Failing a view on it, a view
     * of the same name on entityDs is passed to copyFrom of a new ViewModel. setEntity is then
     * called on that new view, not on the one held by entityDs.
     */
    public View getView(Entity entityDs, Entity originalEntity, String viewName) {
        View view = originalEntity.getView(viewName);
        if (view == null && entityDs != null) {
            view = entityDs.getView(viewName);
            if (view != null) {
                view = new ViewModel().copyFrom(view);
                view.setEntity(originalEntity);
            }
        }
        return view;
    }

    /**
     * Adds, in order, every view property, each meta-property attribute, the id attribute if not
     * already listed, and each loaded system property the entity has that is not already listed.
     * Each name added raises the count by one.
     */
    private int fillOptionsFromView(List<String> options, int optionsCount, Project project,
                                    Entity entity, View view) {
        for (View.Property property : view.getAllProperties(project)) {
            options.add(property.getName());
            optionsCount++;
        }
        for (EntityAttribute entityAttribute : entity.getAttributes()) {
            if (entityAttribute.isMetaProperty()) {
                options.add(entityAttribute.getName());
                optionsCount++;
            }
        }

        EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttribute != null && !options.contains(idAttribute.getName())) {
            options.add(idAttribute.getName());
            optionsCount++;
        }

        for (String systemProperty : ViewController.LOADED_SYSTEM_PROPERTIES) {
            if (entity.getAttributeEx(systemProperty) != null) {
                if (!options.contains(systemProperty)) {
                    options.add(systemProperty);
                    optionsCount++;
                }
            }
        }
        return optionsCount;
    }

    /**
     * Adds every attribute name from getAllAttributes, counting one per name.
     */
    private int fillOptionsFromEntityAttrs(List<String> options, int optionsCount, Entity entity) {
        for (EntityAttribute entityAttribute : entity.getAllAttributes()) {
            options.add(entityAttribute.getName());
            optionsCount++;
        }
        return optionsCount;
    }

    /**
     * Depth-first: each property is compared by fqn before its subproperties are searched, so the
     * first match in that order is returned, or null.
     */
    @Nullable
    private View.Property findPropertyByPath(ViewController viewController, List<View.Property> properties, String path) {
        for (View.Property property : properties) {
            if (Objects.equals(property.getFqn(), path)) {
                return property;
            }

            List<View.Property> allSubproperties = viewController.getAllSubproperties(property);
            View.Property subProperty = findPropertyByPath(viewController, allSubproperties, path);
            if (subProperty != null) {
                return subProperty;
            }
        }
        return null;
    }
}
