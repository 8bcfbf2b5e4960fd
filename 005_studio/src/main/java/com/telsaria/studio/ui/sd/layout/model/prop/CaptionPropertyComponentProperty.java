package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Chooses the entity attribute used as a caption. The options are attribute names of the entity
 * that the component's datasource resolves to.
 */
public class CaptionPropertyComponentProperty extends StringComponentProperty {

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
     * A blank id gives null. Otherwise this returns the first datasource of the screen whose id
     * equals dsId.
     */
    private Datasource findDatasource(String dsId, Screen screen) {
        if (StringUtils.isNotBlank(dsId)) {
            for (Datasource datasource : screen.getAllDatasources()) {
                if (ObjectUtils.equals(datasource.getId(), dsId)) {
                    return datasource;
                }
            }
        }
        return null;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // The TreeMap sorts the names and drops duplicates. The blank entry sorts first and lets
        // the value be cleared.
        Map<Object, String> values = new TreeMap<>();
        values.put("", "");
        Entity currentEntity = null;

        // The options datasource wins. The component's own datasource is used only when no entity
        // was found from the options datasource.
        if (component instanceof HasOptionsDatasource) {
            String optionsDs = ((HasOptionsDatasource) component).getOptionsDatasource();
            Datasource datasource = findDatasource(optionsDs, screen);
            if (datasource != null) {
                currentEntity = getEntity(datasource);
            }
        }
        if (currentEntity == null && component instanceof DataAware) {
            String dsId = ((DataAware) component).getDatasource();
            Datasource datasource = findDatasource(dsId, screen);
            if (datasource != null) {
                // A component bound to one attribute takes the entity that this attribute
                // references. A non-entity attribute yields no names.
                if (component instanceof AttributeDataAware) {
                    String property = ((AttributeDataAware) component).getProperty();
                    Entity entityObj = getEntity(datasource);

                    if (entityObj != null && property != null) {
                        EntityAttribute attribute = entityObj.getAttribute(property);
                        if (attribute != null && attribute.getType() instanceof Entity) {
                            currentEntity = (Entity) attribute.getType();
                        }
                    }
                } else {
                    // Here the datasource's entity is used, walking up to parent datasources when
                    // it has none of its own.
                    currentEntity = getEntity(datasource);
                }
            }
        }

        if (currentEntity != null) {
            for (EntityAttribute entityAttribute : currentEntity.getAttributes()) {
                values.put(entityAttribute.getName(), entityAttribute.getName());
            }
        }

        return values;
    }

    /**
     * Walks up through parent datasources when this one has no entity of its own. The entity is
     * then the type of this datasource's property on the parent's entity. The walk ends at a
     * datasource with an entity or with no parent/property.
     */
    private Entity getEntity(Datasource datasource) {
        Entity entityObj = datasource.getEntity();
        if (entityObj != null) {
            return entityObj;
        }

        if (datasource.getParent() != null && datasource.getProperty() != null) {
            Entity entity = getEntity(datasource.getParent());
            if (entity != null) {
                EntityAttribute attribute = entity.getAttribute(datasource.getProperty());
                return attribute != null && attribute.getType() instanceof Entity ? (Entity) attribute.getType() : null;
            }
        }

        return null;
    }

    @Override
    protected String getStringValue(Component component) {
        String value = super.getStringValue(component);
        // Null is shown as "" so that it matches the blank option.
        return Strings.nullToEmpty(value);
    }
}
