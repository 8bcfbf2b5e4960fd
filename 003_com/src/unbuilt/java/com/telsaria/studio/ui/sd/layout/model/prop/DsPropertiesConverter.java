/*
 * Converts in both directions between lists of DatasourceProperty and the DsPropertiesValue tree
 * that the editors work on. Each property becomes a DsPropertyValue holding its inheritance state
 * plus name, clazz and datatype as string PropertyValues. An ancestor property becomes a nested
 * ancestor model, recursively. toProperties reverses this by replacing the contents of the
 * caller's list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.DatasourceProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertiesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.util.List;

public class DsPropertiesConverter {

    public static DsPropertiesValue toDsPropertiesValue(List<DatasourceProperty> properties) {
        // An empty list gives null rather than an empty value.
        if (properties.size() == 0)
            return null;

        DsPropertiesValue propertiesValue = new DsPropertiesValue();
        for (DatasourceProperty property : properties) {
            propertiesValue.getChildren().add(toDsPropertyValue(property));
        }

        // Gathers each child's ancestor model into one ancestor value for the whole list. Children
        // without an ancestor are left out, so three properties of which one has an ancestor give
        // an ancestor list of one.
        DsPropertiesValue ancestorPropertiesValue = new DsPropertiesValue();
        for (ValueModel child : propertiesValue.getChildren()) {
            if (child.getAncestorModel() != null) {
                ancestorPropertiesValue.getChildren().add(child.getAncestorModel());
            }
        }

        propertiesValue.setAncestorModel(ancestorPropertiesValue);

        return propertiesValue;
    }

    public static DsPropertyValue toDsPropertyValue(DatasourceProperty datasourceProperty) {
        DsPropertyValue propertyValue = new DsPropertyValue();
        propertyValue.setInheritanceState(datasourceProperty.getInheritanceState());

        putProperty(propertyValue, "name", datasourceProperty.getName());
        putProperty(propertyValue, "clazz", datasourceProperty.getClazz());
        putProperty(propertyValue, "datatype", datasourceProperty.getDatatype());

        if (datasourceProperty.getAncestor() != null) {
            propertyValue.setAncestorModel(toDsPropertyValue(datasourceProperty.getAncestor()));
        }

        return propertyValue;
    }

    /**
     * Null values are skipped, so that key is simply absent from the map.
     */
    private static void putProperty(DsPropertyValue propertyValue, String key, Object value) {
        if (value != null) {
            String strValue = value.toString();
            PropertyValue pv = new PropertyValue(strValue);
            propertyValue.getProperties().put(key, pv);
        }
    }

    public static void toProperties(DsPropertiesValue propertiesValue, List<DatasourceProperty> properties) {
        // Existing entries are cleared first, then children are added in order. Each child must be
        // a DsPropertyValue, since it is cast.
        properties.clear();
        for (ValueModel valueModel : propertiesValue.getChildren()) {
            DatasourceProperty property = toProperty((DsPropertyValue) valueModel);
            properties.add(property);
        }
    }

    private static DatasourceProperty toProperty(DsPropertyValue propertyValue) {
        DatasourceProperty property = new DatasourceProperty();
        property.setInheritanceState(propertyValue.getInheritanceState());

        // Each field is read back by the key putProperty stored it under and cast to String.
        property.setName(((String) propertyValue.getPropertyValue("name")));
        property.setClazz(((String) propertyValue.getPropertyValue("clazz")));
        property.setDatatype(((String) propertyValue.getPropertyValue("datatype")));

        // Rebuilds the ancestor chain recursively, mirroring toDsPropertyValue.
        if (propertyValue.getAncestorModel() != null) {
            property.setAncestor(toProperty((DsPropertyValue) propertyValue.getAncestorModel()));
        }

        return property;
    }
}
