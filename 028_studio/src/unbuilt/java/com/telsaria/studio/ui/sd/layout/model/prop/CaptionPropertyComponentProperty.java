/*
 * Suggests attribute names for a caption property by finding the entity behind the component's
 * data. getOptions first tries the component's options data container and then its own data
 * container, each found by id in the root window. The entity is resolved through getEntity, which
 * climbs nested containers. That entity's attribute names are listed, sorted, after an empty
 * choice. The suggestions are not strict, so other text can still be typed.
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
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CaptionPropertyComponentProperty extends StringComponentProperty {
    private static final long serialVersionUID = -3917794218140758741L;

    /**
     * Default property name, used by the constructor that takes only component classes.
     */
    public static final String CAPTION_PROPERTY = "captionProperty";

    public CaptionPropertyComponentProperty(String property, Class<?>... componentClasses) {
        super(property, null, componentClasses);
    }

    public CaptionPropertyComponentProperty(Class<?>... componentClasses) {
        super(CAPTION_PROPERTY, null, componentClasses);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    /**
     * Searches every data container in the root window and returns the first whose id equals
     * dataId. Returns null for a blank id or when nothing matches.
     */
    private AbstractDataDatasource findDatasource(Component component, String dataId, Screen screen) {
        if (StringUtils.isNotBlank(dataId)) {
            RootWindow rootWindow = RootWindow.getInstance(component);
            StreamEx<AbstractDataDatasource> stream = StreamEx.of(rootWindow.getAllDataDatasources());
            AbstractDataDatasource datasource = stream
                    .findFirst(p -> ObjectUtils.equals(p.getComponentId(), dataId))
                    .orElse(null);
            return datasource;
        }
        return null;
    }

    /**
     * A TreeSet sorts the names, and the empty string sorts before every other name, so the empty
     * choice stays first.
     */
    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> values = new TreeSet<>();
        values.add("");
        Entity currentEntity = null;
        Project project = screen.getProject();

        // If the options container resolves to an entity, it wins over the component's own data
        // container.
        if (component instanceof HasOptionsDatasource) {
            String optionsData = ((HasOptionsDatasource) component).getOptionsData();
            AbstractDataDatasource datasource = findDatasource(component, optionsData, screen);
            if (datasource != null) {
                currentEntity = getEntity(project, datasource);
            }
        }
        if (currentEntity == null && component instanceof DataAware) {
            String dataId = ((DataAware) component).getDataId();
            AbstractDataDatasource datasource = findDatasource(component, dataId, screen);
            if (datasource != null) {
                // For a field bound to one attribute, the names come from that attribute's type,
                // and only when that type is itself an entity. For example, a field on property
                // customer of an Order container lists the Customer attributes.
                if (component instanceof AttributeDataAware) {
                    String property = ((AttributeDataAware) component).getProperty();
                    Entity entityObj = getEntity(project, datasource);

                    if (entityObj != null && property != null) {
                        EntityAttribute attribute = entityObj.getAttribute(property);
                        if (attribute != null && attribute.getType() instanceof Entity) {
                            currentEntity = (Entity) attribute.getType();
                        }
                    }
                } else {
                  // Here the data source's entity is used, walking up to parent data sources
                  // when it has none of its own.
                  currentEntity = getEntity(project, datasource);
                }
            }
        }

        if (currentEntity != null) {
            for (EntityAttribute entityAttribute : currentEntity.getAttributes()) {
                values.add(entityAttribute.getName());
            }
        }

        return values;
    }

    /**
     * Returns the container's own entity if it has one. Otherwise, for a container with both a
     * parent and a property, it resolves the parent's entity recursively and takes the entity type
     * of that property. Returns null when any step fails or the attribute is not entity-typed.
     */
    private Entity getEntity(Project project, AbstractDataDatasource datasource) {
        Entity entityObj = datasource.getEntityObj(project);
        if (entityObj != null) {
            return entityObj;
        }

        if (datasource.getDatasourceParent() != null && datasource.getProperty() != null) {
            Entity entity = getEntity(project, datasource.getDatasourceParent());
            if (entity != null) {
                EntityAttribute attribute = entity.getAttribute(datasource.getProperty());
                return attribute != null && attribute.getType() instanceof Entity ? (Entity) attribute.getType() : null;
            }
        }

        return null;
    }

    /**
     * Maps null to an empty string so the value matches the empty option.
     */
    @Override
    protected String getStringValue(Component component) {
        String value = super.getStringValue(component);
        return Strings.nullToEmpty(value);
    }
}
