/*
 * Lets a property form treat a `DayNamesValue` as if each weekday name were a property of its own.
 * A property id such as "MONDAY" is matched against the "dayOfWeek" property of the value's
 * children. Reading returns that child's "value". Writing updates the child, or appends a new
 * `DayValue` for that day when none exists yet.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayNamesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

class DayNameValueModelBean extends ValueModelBean<DayNamesValue>  {
    /**
     * Owning editor. It is kept here but not read by this class.
     */
    final DayNamesEditor editor ;
    public DayNameValueModelBean(DayNamesEditor editor, DayNamesValue value) {
        super(value);
        this.editor = editor;
    }

    @Override
    public String getPropertyValue(String propertyId) {
        PropertyValue pv = getDayValue(propertyId);
        // The result is null when no child exists for the day, or when that child has no "value"
        // entry.
        return pv == null ? null : (String) pv.getValue();
    }

    @Override
    public void setPropertyValue(String propertyId, Object value) {
        if (propertyId == null) {
            // A null id is ignored, so no child is created with a null day.
            return;
        }
        // The first child with a matching day is taken, whatever its type. Reads, by contrast,
        // only look at `DayValue` children.
        ValueModel dayValue = StreamEx.of(valueModel.getChildren()).findFirst(vm -> {
            Object dayProperty = vm.getPropertyValue("dayOfWeek");
            return propertyId.equals(dayProperty);
        }).orElse(null);

        if (dayValue == null) {
            // First write for a day creates its child. For example, `setPropertyValue("FRIDAY",
            // "Fri")` with no FRIDAY child appends a `DayValue` with dayOfWeek FRIDAY and value
            // "Fri".
            dayValue = new DayValue();
            dayValue.setPropertyValue("dayOfWeek", propertyId);
            dayValue.setPropertyValue("value", value);
            valueModel.getChildren().add(dayValue);
        } else {
            dayValue.setPropertyValue("value", value);
        }
    }

    @Nullable
    private PropertyValue getDayValue(String dayOfWeek) {
        // A raw cast, so the children can be walked as `ValueModel` whatever their declared
        // element type.
        List<ValueModel> nameValues = (List<ValueModel>) (List) valueModel.getChildren();
        for (ValueModel value : nameValues) {
            if (value instanceof DayValue) {
                if (Objects.equals(value.getPropertyValue("dayOfWeek"), dayOfWeek)) {
                    // Returns the `PropertyValue` holder rather than its content;
                    // `getPropertyValue` unwraps it.
                    return value.getProperties().get("value");
                }
            }
        }
        return null;
    }

}
