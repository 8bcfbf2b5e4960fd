/*
 * Supplies the option list for a component's caption property: the attribute names of the entity
 * that the component's data is bound to. getOptions finds a datasource in the component's root
 * window by id, first from the options datasource and then from the data id. When a datasource has
 * no entity of its own, getEntity walks up through its parents to find one. When a
 * datasource-binding property of the same component changes, otherPropertyChanged rebuilds the
 * select editor's options, so the list follows the new binding.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CaptionPropertyComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = -3917794218140758741L;

    /**
     * Default property name, used by the constructor that takes only the applicable classes.
     */
    public static final String CAPTION_PROPERTY = "captionProperty";

    public CaptionPropertyComponentProperty(String property, Class<?>... applicable) {
        super(property, null, applicable);
    }

    public CaptionPropertyComponentProperty(Class<?>... applicable) {
        super(CAPTION_PROPERTY, null, applicable);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    private AbstractDataDatasource findDatasource(Component container, String datasourceId, Screen screen) {
        // A null, empty or whitespace-only id yields null without touching the window; otherwise
        // the first datasource in the component's root window whose component id equals the given
        // id is returned, or null if none matches.
        if (StringUtils.isNotBlank(datasourceId)) {
            RootWindow frame = RootWindow.getInstance(container);
            return StreamEx.of(frame.getAllDataDatasources())
                    .findFirst(ds -> ObjectUtils.equals(ds.getComponentId(), datasourceId))
                    .orElse(null);
        }
        return null;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // A TreeMap keeps the names sorted, and the empty key sorts before any other string, so
        // the blank choice is always first; only the keys are returned.
        Map<Object, String> options = new TreeMap<>();
        options.put("", "");

        Entity entity = null;

        Project project = screen.getProject();

        // The entity may come from two interfaces of the GUI component:
        // HasOptionsDatasource#getOptionsData and DataAware#getDataId
        // The options datasource is checked first

        if (component instanceof HasOptionsDatasource) {
            String datasourceId = ((HasOptionsDatasource) component).getOptionsData();

            AbstractDataDatasource datasource = findDatasource(component, datasourceId, screen);
            if (datasource != null) {
                entity = getEntity(project, datasource);
            }
        }

        // The data id is consulted only when the options datasource gave no entity, including when
        // the component has no options datasource at all.
        if (entity == null && component instanceof DataAware) {
            String datasourceName = ((DataAware) component).getDataId();
            AbstractDataDatasource datasource = findDatasource(component, datasourceName, screen);

            if (datasource == null) {
                // unknown datasource: no entity
            } else if (component instanceof AttributeDataAware) {
                // the entity referenced by the component's attribute
                String attribute = ((AttributeDataAware) component).getProperty();
                Entity entityObj = getEntity(project, datasource);
                if (entityObj != null) {
                    // A null attribute, an unknown attribute name or an attribute of non-entity
                    // type leaves entity null, so only the blank option is offered.
                    if (attribute != null) {
                        EntityAttribute attributeVSO = entityObj.getAttribute(attribute);
                        if (attributeVSO != null && (attributeVSO.getType() instanceof Entity)) {
                            entity = (Entity) attributeVSO.getType();
                        }
                    }
                }
            } else {
                // the entity of the datasource, or of its parents for a nested one
                entity = getEntity(project, datasource);
            }
        }

        if (entity != null) {
            // Only the entity's own getAttributes list is used; attribute names that repeat
            // collapse into one key.
            for (EntityAttribute entityAttribute : entity.getAttributes()) {
                options.put(entityAttribute.getName(), entityAttribute.getName());
            }
        }

        return options.keySet();
    }

    /**
     * For a nested datasource without its own entity, resolves the parent's entity recursively and
     * returns the type of the attribute named by the datasource's property. For example, property
     * "customer" on a parent over Order yields the type of Order.customer, or null when that type
     * is not an Entity.
     */
    private Entity getEntity(Project project, AbstractDataDatasource datasource) {

        Entity entity = datasource.getEntityObj(project);
        if (entity != null) {
            return entity;
        }

        // Recursion stops at a datasource that has an entity, or that lacks a parent or a
        // property, so a chain ending in a root datasource without an entity yields null at every
        // level.
        if (datasource.getDatasourceParent() != null && datasource.getProperty() != null) {
            entity = getEntity(project, datasource.getDatasourceParent());
            if (entity != null) {
                EntityAttribute entityAttribute = entity.getAttribute(datasource.getProperty());
                if (entityAttribute != null && entityAttribute.getType() instanceof Entity) {
                    return (Entity) entityAttribute.getType();
                }
            }
        }
        return null;
    }

    @Override
    public void otherPropertyChanged(ComponentProperty changedProp, Object changedValue,
                                     Field propertyEditor, Component editedComponent, Screen screen) {
        // Only select editors are refreshed, and only when the change is to one of the three
        // datasource-binding properties; other changes leave the options as they were.
        if (propertyEditor instanceof AbstractSelect
                && (changedProp instanceof DatasourcePropertyComponentProperty
                || changedProp instanceof DatasourceComponentProperty
                || changedProp instanceof DataContainerProperty)) {
            refreshOptions((AbstractSelect) propertyEditor, editedComponent, screen);
        }
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes the empty string, so an unset value matches the blank option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }

}
