/*
 * Supplies a string property whose choices are attribute names of the entity behind the
 * component's datasource. getOptions finds the datasource by id among the screen's datasources and
 * resolves its entity, climbing through parent datasources when needed. It then keeps only
 * attributes that both suit the component and appear in the list DataAwarePropertyUtils fills for
 * that datasource. When the sibling "datasource" property changes, otherPropertyChanged rebuilds a
 * select field's items from a fresh getOptions call.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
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

    public DatasourcePropertyComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, defaultValue, validBaseClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A TreeMap sorts options by key, and the empty string sorts before any non-empty one, so
        // the blank choice always comes first.
        Map<Object, String> result = new TreeMap<>();
        // The blank entry goes in before any check, so every early return below still yields a map
        // holding the blank choice.
        result.put("", "");
        if (!(component instanceof DataAware)) {
            return result;
        }
        String dsId = ((DataAware) component).getDatasource();
        Datasource ds = null;
        // Linear search by id, stopping at the first match; a null or unknown dsId leaves ds null
        // and yields only the blank option.
        for (Datasource datasource : screen.getAllDatasources()) {
            if (datasource.getId().equals(dsId)) {
                ds = datasource;
                break;
            }
        }
        if (ds == null) {
            return result;
        }
        Entity entity = getEntity(ds);
        if (entity == null) {
            return result;
        }
        DataAwarePropertyUtils dataAwarePropertyUtils = new DataAwarePropertyUtils(component, screen);
        List<String> viewAttributes = new ArrayList<>();
        // The list filled here acts as a whitelist of names for the retainAll step below.
        dataAwarePropertyUtils.fillPropertyOptions(dsId, true, viewAttributes, 0);
        Map<Object, String> allSuitableAttributes = getSuitableAttributes(entity, component);
        // keySet is a live view, so retainAll drops map entries whose key is not in the list. For
        // example, attributes {items, name, owner} and a list {name, owner} give the result {"",
        // name, owner}.
        allSuitableAttributes.keySet().retainAll(viewAttributes);
        result.putAll(allSuitableAttributes);
        return result;
    }

    /**
     * For a PickerField only single-valued associations with a known cardinality pass, so an
     * attribute "items" with many-cardinality or a plain string attribute is skipped. Every other
     * component accepts all attributes, keyed and labelled by name.
     */
    protected Map<Object, String> getSuitableAttributes(Entity entity, Component component) {
        Map<Object, String> result = new TreeMap<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (component instanceof PickerField) {
                if (attribute.getMappingType() != EntityAttribute.MappingType.ASSOCIATION
                        || attribute.getCardinality() == null
                        || attribute.getCardinality().isMany()) {
                    continue;
                }
            }
            result.put(attribute.getName(), attribute.getName());
        }
        return result;
    }

    /**
     * Recursive: a datasource without its own entity takes the entity type of its property on the
     * parent's entity. For example, a child datasource with property "owner" resolves to the type
     * of the parent entity's "owner" attribute. Returns null when the chain breaks or that
     * attribute's type is not an Entity.
     */
    private Entity getEntity(Datasource ds) {
        Entity entity = ds.getEntity();
        if (entity != null) {
            return entity;
        }
        if (ds.getParent() != null && ds.getProperty() != null) {
            Entity parentEntity = getEntity(ds.getParent());
            if (parentEntity == null) {
                return null;
            }
            EntityAttribute entityAttribute = parentEntity.getAttribute(ds.getProperty());
            if (entityAttribute != null && entityAttribute.getType() instanceof Entity) {
                return (Entity) entityAttribute.getType();
            }
        }
        return null;
    }

    @Override
    protected String getStringValue(Component component) {
        // Turns a null value into "" so it matches the blank option key.
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object value, Field field, Component component, Screen screen) {
        // Reacts only when the changed property is the datasource property named "datasource";
        // other changes leave the field untouched.
        if ((otherProperty instanceof DatasourceComponentProperty) && "datasource".equals(otherProperty.getProperty())) {
            if (field instanceof AbstractSelect) {
                // Options are computed before the items are cleared, so the field is only ever
                // emptied and refilled within this block.
                Map<Object, String> options = getOptions(component, screen);
                ((AbstractSelect) field).removeAllItems();
                for (Map.Entry<Object, String> option : options.entrySet()) {
                    // Each item id is the option key as a string, and the item's "Name" property
                    // receives the option label.
                    String id = option.getKey().toString();
                    Item item = ((AbstractSelect) field).addItem(id);
                    FormHelper.setPropertyValue(item.getItemProperty("Name"), option.getValue());
                }
            }
        }
    }
}
