package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;

/**
 * A designer element whose properties are declared through studio meta annotations. Each value is
 * kept together with the type of the property it was set for.
 */
public interface StudioPropertyHolder {

    /**
     * Returned for a property that was never set: no type and no value.
     */
    PropertyValue EMPTY = new PropertyValue(null, null);

    void setPropertyValue(StudioProperty property, Object value);

    PropertyValue getPropertyValue(String property);

    String getClassQualifiedName();

    /**
     * A property value and the type of its property.
     */
    class PropertyValue {
        private final StudioPropertyType type;
        private final Object value;

        private PropertyValue(StudioPropertyType type, Object value) {
            this.type = type;
            this.value = value;
        }

        public static PropertyValue create(StudioPropertyType type, Object value) {
            return new PropertyValue(type, value);
        }

        public StudioPropertyType getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }
}
