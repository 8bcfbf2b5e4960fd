/*
 * For a nested datasource, sets its entity to the type of the chosen attribute of the parent
 * datasource's entity.
 */
package com.telsaria.studio.ui.sd.props;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.XmlDatasource;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

class NestedEntityListener implements PropertyChangeHandler {

    final ScreenPropertiesPanel screenEditor;

    private Item item;

    NestedEntityListener(ScreenPropertiesPanel screenEditor, Item item) {
        this.screenEditor = screenEditor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        final XmlDatasource xmlDatasource = (XmlDatasource) ((BeanItem) item).getBean();
        if (xmlDatasource.isNested()) {
            final String attributeName = (String) property.getValue();
            // Each step stops silently: a blank attribute name, a parent with no entity, an
            // unknown attribute, or an attribute whose type is not a Config leaves the entity
            // unchanged. For example, an attribute typed with a Config makes that Config the new
            // entity, while a plain data type is ignored.
            if (!Strings.isNullOrEmpty(attributeName)) {
                final Config entity = xmlDatasource.getParent().getEntity();
                if (entity != null) {
                    final Attribute attribute = entity.findAttribute(attributeName);
                    if (attribute != null) {
                        final DataType type = attribute.getType();
                        if (type instanceof Config) {
                            xmlDatasource.setEntity((Config) type);
                        }
                    }
                }
            }
        }
    }
}
