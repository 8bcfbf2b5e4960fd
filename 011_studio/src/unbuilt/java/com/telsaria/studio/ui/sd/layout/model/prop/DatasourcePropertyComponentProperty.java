/*
 * Offers the entity attributes a data-aware component can bind to, given the datasource that
 * component currently names. getOptions finds that datasource on the screen and resolves its
 * entity, walking up through parent datasources for nested ones. It keeps the attributes suited to
 * the component and intersects them with the paths DataAwarePropertyUtils fills in.
 * otherPropertyChanged reruns this whenever the datasource property changes, so the select's items
 * follow the newly chosen datasource.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.data.Item;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatasourcePropertyComponentProperty extends StringComponentProperty {

    public DatasourcePropertyComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
        super(property, defaultValue, componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new TreeMap<>();
        options.put("", "");
        // Components that are not DataAware, like every failed lookup below, get only the blank
        // option rather than an error.
        if (!(component instanceof DataAware)) {
            return options;
        }

        String datasourceId = ((DataAware) component).getDatasource();
        Datasource datasource = null;
        // Linear scan by id where the first match wins; a null datasource id matches nothing and
        // leads to the blank-only result.
        for (Datasource ds : screen.getAllDatasources()) {
            if (ds.getId().equals(datasourceId)) {
                datasource = ds;
                break;
            }
        }

        if (datasource == null) {
            return options;
        }

        EntityModel entityModel = getEntity(datasource);
        if (entityModel == null) {
            return options;
        }

        DataAwarePropertyUtils dataAwarePropertyUtils = new DataAwarePropertyUtils(component, screen);
        List<String> possibleProperties = new ArrayList<>();
        // fillPropertyOptions fills the empty list in place, and that list is what the attribute
        // names are restricted to below.
        dataAwarePropertyUtils.fillPropertyOptions(datasourceId, possibleProperties, 0);

        Map<Object, String> allowedAttributes = getSuitableAttributes(entityModel, component);
        // Removing keys through keySet removes the map entries too. For example, attributes {a, b,
        // c} and a filled list [b, c, d] leave {b, c}.
        allowedAttributes.keySet().retainAll(possibleProperties);
        options.putAll(allowedAttributes);
        return options;
    }

    /**
     * Collects attribute names, each keyed and labelled by itself. PickerField components keep
     * only reference attributes with a known, single-valued cardinality, while other components
     * keep every attribute.
     */
    protected Map<Object, String> getSuitableAttributes(EntityModel entityModel, Component dataAwareComponent) {
        Map<Object, String> allowedAttributes = new TreeMap<>();
        List<Attribute> possibleAttributes = entityModel.getAllAttributes();
        for (Attribute possibleAttribute : possibleAttributes) {
            if (dataAwareComponent instanceof PickerField) {
                if (possibleAttribute.getMappingType() != MappingType.REFERENCE
                        || possibleAttribute.getCardinality() == null
                        || possibleAttribute.getCardinality().isMany()) {
                    continue;
                }
            }
            allowedAttributes.put(possibleAttribute.getName(), possibleAttribute.getName());
        }
        return allowedAttributes;
    }

    /**
     * Returns the datasource's own entity if it is set. Otherwise, for a nested datasource with
     * both a parent and a property, it resolves the parent's entity recursively and takes the type
     * of the attribute named by that property. For example, property "items" under a parent whose
     * entity has an "items" attribute yields that attribute's type. Any missing link gives null.
     */
    private EntityModel getEntity(Datasource datasource) {
        EntityModel entity = datasource.getEntity();
        if (entity != null) {
            return entity;
        }

        if (datasource.getParent() != null && datasource.getProperty() != null) {
            Datasource parent = datasource.getParent();
            EntityModel parentEntity = getEntity(parent);
            if (parentEntity == null) {
                return null;
            }

            Attribute attribute = parentEntity.getAttribute(datasource.getProperty());
            if (attribute != null) {
                return (EntityModel) attribute.getType();
            }
        }
        return null;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    @Override
    public void otherPropertyChanged(ComponentProperty p, Object value, Field field, Component component, Screen screen) {
        // Reacts only when the changed property is the datasource one and the editor field is a
        // select. The items are cleared first so options of the old datasource do not linger.
        if (p instanceof DatasourceComponentProperty && "datasource".equals(p.getProperty()) && field instanceof AbstractSelect) {
            Map<Object, String> options = getOptions(component, screen);
            ((AbstractSelect) field).removeAllItems();
            for (Map.Entry<Object, String> option : options.entrySet()) {
                String optionKey = option.getKey().toString();
                Item propItem = ((AbstractSelect) field).addItem(optionKey);
                // The item id is the key text, and the item's "Name" property carries the option
                // label.
                FormHelper.setPropertyValue(propItem.getItemProperty("Name"), option.getValue());
            }
        }
    }
}
