/*
 * Offers the attribute names of the entity behind a data-aware component's datasource as choices
 * for its property binding. getOptions finds the datasource by the id the component holds and
 * resolves its entity, following parent datasources where needed. It then keeps only names that
 * DataAwarePropertyUtils reports and getSuitableAttributes accepts. When the component's
 * datasource property changes, otherPropertyChanged rebuilds the select's items from a fresh
 * getOptions call.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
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

    public DatasourcePropertyComponentProperty(String xmlName, Object defaultValue, Class<?> componentClass) {
        super(xmlName, defaultValue, componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new TreeMap<>();

        // The blank choice is added first, so each early return below still yields a one-entry
        // map.
        options.put("", "");

        if (!(component instanceof DataAware)) {
            return options;
        }

        String dsName = ((DataAware) component).getDatasource();
        Datasource ds = null;
        // Linear search by id. The first match wins, and an unknown id leaves ds null.
        for (Datasource _ds : screen.getAllDatasources()) {
            if (_ds.getId().equals(dsName)) {
                ds = _ds;
                break;
            }
        }
        if (ds == null) {
            return options;
        }

        Entity dsEntity = getEntity(ds);
        if (dsEntity == null) {
            return options;
        }

        // Collects property names for the datasource into the list, with the flag and index
        // arguments passed as fixed values here.
        DataAwarePropertyUtils utils = new DataAwarePropertyUtils(component, screen);
        List<String> properties = new ArrayList<>();
        utils.fillPropertyOptions(dsName, true, properties, 0);

        Map<Object, String> suitableOptions = getSuitableAttributes(dsEntity, component);
        // Intersects the two sources: an attribute appears only if it is both suitable and listed
        // by the utility. For example, attributes a, b, c and a list of b, c, d give options b and
        // c.
        suitableOptions.keySet().retainAll(properties);
        options.putAll(suitableOptions);

        return options;
    }

    /**
     * For a PickerField only single-valued associations pass: the mapping must be ASSOCIATION and
     * the cardinality known and not many. Other components accept every attribute, and names serve
     * as key and label.
     */
    protected Map<Object, String> getSuitableAttributes(Entity entity, Component component) {
        Map<Object, String> options = new TreeMap<>();

        for (EntityAttribute a : entity.getAllAttributes()) {

            if (component instanceof PickerField) {
                if (a.getMappingType() != MappingType.ASSOCIATION
                        || a.getCardinality() == null || a.getCardinality().isMany()) {
                    continue;
                }
            }
            options.put(a.getName(), a.getName());
        }
        return options;
    }

    private Entity getEntity(Datasource ds) {
        // A datasource with its own entity returns it directly. Otherwise the entity comes from
        // the parent's entity and the attribute this datasource is bound to, recursing up the
        // chain. Any missing link (parent, property, parent entity or attribute) yields null.
        Entity entity = ds.getEntity();
        if (entity != null) {
            return entity;
        }

        if (ds.getParent() != null && ds.getProperty() != null) {
            Entity parentEntity = getEntity(ds.getParent());
            if (parentEntity != null) {
                EntityAttribute ownerAttr = parentEntity.getAttribute(ds.getProperty());
                if (ownerAttr != null) {
                    // The attribute's type is cast to Entity, so it must be an entity type.
                    entity = (Entity) ownerAttr.getType();
                }
            }
        }
        return entity;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object value,
                                     Field component, Component owner, Screen screen) {
        // Reacts only to a DatasourceComponentProperty named "datasource"; other property changes
        // leave the editor untouched.
        if (otherProperty instanceof DatasourceComponentProperty && "datasource".equals(otherProperty.getProperty())) {
            if ((component instanceof AbstractSelect)) {
                // Update options only if datasource value changed
                Map<Object, String> options = getOptions(owner, screen);
                //noinspection unchecked
                ((AbstractSelect) component).removeAllItems();
                // Each option key becomes an item id as text, and its label is written into the
                // item's "Name" property, so the select must provide that property.
                for (Map.Entry<Object, String> option : options.entrySet()) {
                    String option_ = option.getKey().toString();
                    Item item = ((AbstractSelect) component).addItem(option_);
                    FormHelper.setPropertyValue(item.getItemProperty("Name"), option.getValue());
                }
            }
        }
    }
}
