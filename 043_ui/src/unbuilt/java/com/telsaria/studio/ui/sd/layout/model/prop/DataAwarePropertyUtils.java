/*
 * Resolves the data container a designer component reads from, and the property names that
 * container can expose. getDatasource finds the container among the root window's containers, by
 * id or by a filter's loader id. fillPropertyOptions appends names to a caller's list, preferring
 * a fetch view and falling back to all entity attributes. getOriginalEntity first swaps an entity
 * for a child entity that replaces it. Every lookup uses the current component, which setComponent
 * can change.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.ui.sd.layout.ScreenDesignHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for properties of DataAware components
 */
public class DataAwarePropertyUtils {

    private Component component;

    private Project project;

    public DataAwarePropertyUtils(Component component, Project project) {
        this.component = component;
        this.project = project;
    }

    @Nullable
    public PsiClass getMetaClass() {
        // Only tables carry a meta class fqn; other components and an unset fqn give null.
        if(!(component instanceof AbstractTable)) {
            return null;
        }
        String metaClassFqn = ((AbstractTable) component).getMetaClass();
        if (metaClassFqn == null) {
            return null;
        }
        return EntitySearch.getInstance(project).find(metaClassFqn);
    }

    /**
     * Appends names to result in place and returns order advanced by one per name added. For
     * key-value containers it instead returns their property count, whatever order was passed in.
     */
    public int fillPropertyOptions(List<String> result, int order, AbstractDataDatasource dataset) {

        if (dataset instanceof NoGuiComponent.KeyValueDatasource) {
            for (DatasourceProperty property : ((NoGuiComponent.KeyValueDatasource) dataset).getProperties()) {
                result.add(property.getName());
            }
            order = ((NoGuiComponent.KeyValueDatasource) dataset).getProperties().size();
            return order;
        }

        StudioProject studioProject = StudioProject.getInstance(project);
        Entity data = ScreenDesignHelper.getEntityDs(studioProject, dataset);
        Entity entity = getOriginalEntity(data, project);
        // Nothing is added when the container's entity cannot be resolved.
        if (entity == null) {
            return order;
        }

        if (dataset.isNested()) {
            AbstractDataDatasource datasourceIterator = dataset;
            List<String> properties = new ArrayList<>();
            // Collects properties from the innermost container outward. For example, a container
            // bound to product inside one bound to items gives [product, items], joined after the
            // reversal as items.product.
            while (datasourceIterator != null && datasourceIterator.isNested()) {
                properties.add(datasourceIterator.getProperty());
                datasourceIterator = datasourceIterator.getDatasourceParent();
            }
            // Without a root container, its entity or its view, the path cannot be resolved, so
            // all attributes of the nested entity are listed instead.
            if (datasourceIterator == null) {
                order = fillOptionsFromEntityAttrs(result, order, entity);
                return order;
            }
            Entity mainEntity = datasourceIterator.getEntityObj(project);
            if (mainEntity == null) {
                order = fillOptionsFromEntityAttrs(result, order, entity);
                return order;
            }
            View view = datasourceIterator.getView(mainEntity);
            if (view == null) {
                order = fillOptionsFromEntityAttrs(result, order, entity);
                return order;
            }
            Collections.reverse(properties);
            String propertyPath = Joiner.on('.').join(properties);
            ViewController viewController = ViewController.getInstance(project);
            View.Property anchestorProperty = findPropertyByPath(viewController,
                    view.getAllProperties(project), propertyPath);
            // If the path is absent from the view, nothing is added. Otherwise the sub-properties
            // are listed, followed by the names of the property's own view when it has one.
            if (anchestorProperty != null) {
                for (View.Property property : anchestorProperty.getSubProperties()) {
                    result.add(property.getName());
                    order++;
                }
                if (anchestorProperty.getView() != null) {
                    order = fillOptionsFromView(result, order, project, entity, anchestorProperty.getView());
                }
            }
        } else {
            // Root containers use their named view, borrowed from the container entity when the
            // resolved entity lacks it, or all attributes when no view exists.
            View view = getView(data, entity, dataset.getViewName());
            if (view == null) {
                order = fillOptionsFromEntityAttrs(result, order, entity);
            } else {
                order = fillOptionsFromView(result, order, project, entity, view);
            }
        }
        return order;
    }

    @Nullable
    public AbstractDataDatasource getDatasource(@Nullable String dataId, boolean loaderDsSearch) {
        // A blank id without loader search gives null. With loader search, a blank id falls back
        // to the component's own data id when the component is data aware.
        if (StringUtils.isBlank(dataId) && !loaderDsSearch) {
            return null;
        }
        String fetchId = null;
        if (StringUtils.isBlank(dataId) && component instanceof DataAware) {
            fetchId = ((DataAware)component).getDataId();
        } else {
            fetchId = dataId;
        }

        RootWindow rw = RootWindow.getInstance(component);

        // A filter with no container id but a loader id matches the data set with that loader id;
        // if none matches, the id search below still runs.
        if (StringUtils.isBlank(fetchId) && component instanceof Filter &&
                StringUtils.isNotBlank((((Filter)component).getDataLoader()))) {
            String loaderId = ((Filter)component).getDataLoader();
            for (AbstractData data : rw.getAllDataSet()) {
                if (loaderId.equals(data.getLoaderId())) {
                    return data;
                }
            }
        }

        for (AbstractDataDatasource ds : rw.getAllDataDatasources()) {
            // Objects.equals lets a null fetchId match a container whose component id is also
            // null.
            if (Objects.equals(ds.getComponentId(), fetchId)) {
                return ds;
            }
        }
        return null;
    }

    @Nullable
    public Entity getOriginalEntity(@Nullable Entity data, Project project) {
        // Non-base entities are returned unchanged. For a base entity, the first child project
        // entity marked as replacing its parent is returned, else the entity itself.
        if (!(data instanceof BaseEntity)) {
            return data;
        } else {
            for (PsiClass clazz : EntitySearch.getInstance(project)
                    .getChildProjectEntities(data.getFqn(), false)) {
                if (MetadataUtil.isReplaceParent(clazz)) {
                    return EntityPsi.getInstance(clazz);
                }
            }
            return data;
        }
    }

    public View getView(Entity data, Entity entity, String name) {
        // entity must be non-null. When it lacks the view, a copy of data's view is made and
        // pointed at entity, so setEntity changes the copy and not data's view.
        View view = entity.getView(name);
        if ((view == null) && (data != null)) {
            View viewFromDs = data.getView(name);
            if (viewFromDs != null) {
                view = new ViewModel().copyFrom(viewFromDs);
                view.setEntity(entity);
            }
        }
        return view;
    }

    /**
     * Adds, in this order: the view's properties, the entity's meta properties, then the id
     * attribute and the loaded system properties unless already present.
     */
    private int fillOptionsFromView(List<String> result, int order, Project project, Entity entity, View view) {
        for (View.Property property : view.getAllProperties(project)) {
            result.add(property.getName());
            order++;
        }
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.isMetaProperty()) {
                result.add(attribute.getName());
                order++;
            }
        }

        EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttr != null && !result.contains(idAttr.getName())) {
            result.add(idAttr.getName());
            order++;
        }

        for (String property : ViewController.LOADED_SYSTEM_PROPERTIES) {
            // System properties are added only if the entity has such an attribute, and never
            // twice.
            if (entity.getAttributeEx(property) != null && !result.contains(property)) {
                result.add(property);
                order++;
            }
        }
        return order;
    }


    private int fillOptionsFromEntityAttrs(List<String> result, int order, Entity entity) {
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            result.add(attribute.getName());
            order++;
        }
        return order;
    }

    @Nullable
    private View.Property findPropertyByPath(ViewController viewController, List<View.Property> properties, String propertyPath) {
        for (View.Property property : properties) {
            if (Objects.equals(property.getFqn(), propertyPath)) {
                return property;
            } else {
                View.Property returnValue = findPropertyByPath(viewController, viewController.getAllSubproperties(property), propertyPath);
                if (returnValue != null) {
                    return returnValue;
                }
            }
        }
        return null;
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }
}
