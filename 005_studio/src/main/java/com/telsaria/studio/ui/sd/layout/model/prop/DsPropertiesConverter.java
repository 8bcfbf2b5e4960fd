/*
 * Converts between a list of DatasourceProperty models and the DsPropertiesValue tree used by the
 * editor, in both directions. Each property becomes a DsPropertyValue carrying its inheritance
 * state and its name, clazz and datatype as strings, with its ancestor converted recursively.
 * toProperties rebuilds the list from the tree, replacing its contents.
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
        // An empty list yields null rather than an empty value.
        if (properties.size() == 0) {
            return null;
        }
        DsPropertiesValue value = new DsPropertiesValue();
        for (DatasourceProperty property : properties) {
            value.getChildren().add(toDsPropertyValue(property));
        }
        // The container's ancestor model collects the ancestors of only those children that have
        // one. For example, three properties with one ancestor give an ancestor value with one
        // child. It is set even when it ends up empty.
        DsPropertiesValue ancestorValue = new DsPropertiesValue();
        for (ValueModel child : value.getChildren()) {
            if (child.getAncestorModel() != null) {
                ancestorValue.getChildren().add(child.getAncestorModel());
            }
        }
        value.setAncestorModel(ancestorValue);
        return value;
    }

    public static DsPropertyValue toDsPropertyValue(DatasourceProperty property) {
        DsPropertyValue propertyValue = new DsPropertyValue();
        propertyValue.setInheritanceState(property.getInheritanceState());
        putProperty(propertyValue, "name", property.getName());
        putProperty(propertyValue, "clazz", property.getClazz());
        putProperty(propertyValue, "datatype", property.getDatatype());

        // The ancestor chain is converted recursively, so each level gets its own DsPropertyValue.
        if (property.getAncestor() != null) {
            propertyValue.setAncestorModel(toDsPropertyValue(property.getAncestor()));
        }
        return propertyValue;
    }

    /**
     * Null fields are skipped, so the key is absent rather than stored as null. Other values are
     * stored through toString.
     */
    private static void putProperty(DsPropertyValue propertyValue, String propertyName, Object value) {
        if (value != null) {
            String stringValue = value.toString();
            PropertyValue wrapValue = new PropertyValue(stringValue);
            propertyValue.getProperties().put(propertyName, wrapValue);
        }
    }

    public static void toProperties(DsPropertiesValue value, List<DatasourceProperty> properties) {
        // The list is cleared first, so its old contents are replaced rather than merged. The
        // container-level ancestor model is not read back.
        properties.clear();
        for (ValueModel propertyModel : value.getChildren()) {
            properties.add(toProperty(((DsPropertyValue) propertyModel)));
        }
    }

    private static DatasourceProperty toProperty(DsPropertyValue propertyValue) {
        DatasourceProperty datasourceProperty = new DatasourceProperty();
        datasourceProperty.setInheritanceState(propertyValue.getInheritanceState());
        // The casts require each stored value to be a String or null.
        datasourceProperty.setName(((String) propertyValue.getPropertyValue("name")));
        datasourceProperty.setClazz(((String) propertyValue.getPropertyValue("clazz")));
        datasourceProperty.setDatatype(((String) propertyValue.getPropertyValue("datatype")));

        // The ancestor is rebuilt recursively, mirroring toDsPropertyValue.
        if (propertyValue.getAncestorModel() != null) {
            datasourceProperty.setAncestor(toProperty(((DsPropertyValue) propertyValue.getAncestorModel())));
        }
        return datasourceProperty;
    }
}
