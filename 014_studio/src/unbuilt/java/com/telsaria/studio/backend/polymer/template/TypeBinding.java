/*
 * Pairs the widget chosen for a form field type with the model type behind it, which
 * resolveTypeInfo leaves null for TEXT.
 */
package com.telsaria.studio.backend.polymer.template;

import com.telsaria.studio.common.model.ModelType;

class TypeBinding {

    private WidgetType widgetType;
    private ModelType propertyType;

    public TypeBinding(WidgetType widgetType, ModelType propertyType) {
        this.widgetType = widgetType;
        this.propertyType = propertyType;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public ModelType getPropertyType() {
        return propertyType;
    }
}
