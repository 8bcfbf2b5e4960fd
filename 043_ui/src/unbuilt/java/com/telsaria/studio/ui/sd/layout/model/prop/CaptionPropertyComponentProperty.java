/*
 * Suggests values for a caption property: the names of one entity's attributes, sorted, after an
 * empty choice. The entity is looked up from the component's options datasource first. Failing
 * that, it comes from the data datasource, where an attribute-bound component uses the entity type
 * of its bound attribute and other components use the datasource's entity. Datasource entities
 * resolve upward through parent datasources in getEntity.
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
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;

public class CaptionPropertyComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = -3917794218140758741L;

    public static final String CAPTION_PROPERTY = "captionProperty";

    /**
     * Lets the property be registered under another name, while the other constructor uses
     * captionProperty.
     */
    public CaptionPropertyComponentProperty(String name, Class<?>... types) {
        super(name, null, types);
    }

    public CaptionPropertyComponentProperty(Class<?>... types) {
        super(CAPTION_PROPERTY, null, types);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    private AbstractDataDatasource findDatasource(Component component, String dataId, Screen screen) {
        // A blank id returns null without searching.
        if (StringUtils.isNotBlank(dataId)) {
            // Takes the first datasource in the component's root window whose component id equals
            // the id, and null when none does.
            return StreamEx.of(RootWindow.getInstance(component).getAllDataDatasources())
                    .findFirst(datasource -> Objects.equals(datasource.getComponentId(), dataId))
                    .orElse(null);
        }
        return null;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // TreeSet sorts the names, so the empty string comes first, and drops duplicates.
        Set<Object> set = new TreeSet<>();
        set.add("");

        Entity entity = null;
        // screen must be non-null here.
        Project project = screen.getProject();
        if (component instanceof HasOptionsDatasource) {
            AbstractDataDatasource datasource = findDatasource(component, ((HasOptionsDatasource) component).getOptionsData(), screen);
            if (datasource != null) {
                entity = getEntity(project, datasource);
            }
        }
        // Runs only when the options datasource gave no entity.
        if (entity == null && component instanceof DataAware) {
            AbstractDataDatasource datasource = findDatasource(component, ((DataAware) component).getDataId(), screen);
            if (datasource != null) {
                if (component instanceof AttributeDataAware) {
                    String property = ((AttributeDataAware) component).getProperty();
                    Entity datasourceEntity = getEntity(project, datasource);
                    if (datasourceEntity != null && property != null) {
                        EntityAttribute attribute = datasourceEntity.getAttribute(property);
                        // Only an entity-typed attribute yields an entity. A basic-typed or
                        // missing attribute leaves the list with just the empty choice.
                        if (attribute != null && attribute.getType() instanceof Entity) {
                            entity = (Entity) attribute.getType();
                        }
                    }
                } else {
                    // Other data-aware components use the datasource's entity, walking up through
                    // parent datasources when it has none of its own.
                    entity = getEntity(project, datasource);
                }
            }
        }

        if (entity != null) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                set.add(attribute.getName());
            }
        }
        return set;
    }

    /**
     * Returns the datasource's own entity. Otherwise it resolves the parent's entity recursively
     * and takes the type of the attribute named by this datasource's property, when that type is
     * an entity. For example, a child with no entity and property items, under a parent whose
     * entity has items typed as entity F, resolves to F. A break anywhere in the chain gives null.
     */
    private Entity getEntity(Project project, AbstractDataDatasource datasource) {
        Entity entity = datasource.getEntityObj(project);
        if (entity != null) {
            return entity;
        }
        if (datasource.getDatasourceParent() != null && datasource.getProperty() != null) {
            Entity parentEntity = getEntity(project, datasource.getDatasourceParent());
            if (parentEntity != null) {
                EntityAttribute parentAttribute = parentEntity.getAttribute(datasource.getProperty());
                if (parentAttribute != null && parentAttribute.getType() instanceof Entity) return (Entity) parentAttribute.getType();
            }
        }
        return null;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes the empty string, which matches the empty option.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
