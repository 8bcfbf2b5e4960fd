/*
 * Base for table editors whose rows map to ValueModel objects that may inherit values from an
 * ancestor model. Subclasses attach listeners to row columns with addPropertyListener. Each change
 * rebuilds that row's model through writeItem, reapplies inheritance with InheritanceManager, and
 * stores the model back in the row's _ITEM_ property. writeProperty is the helper for copying one
 * column into a model, and it leaves out entries that add nothing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeNotifier;
import com.vaadin.server.Sizeable.Unit;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractPropertyValueEditor extends AttributeDataAwarePropertyEditor implements ObjectPropertyHandler {
    /**
     * Gate for inheritance updates: while false, updateInheritanceState does nothing. It is
     * cleared around the _ITEM_ write-back, so any listener fired by that write returns at once.
     */
    protected boolean editorInitialized = false;
    /**
     * Here it only acts as a non-null gate; the ancestor actually used comes from each row model's
     * own getAncestorModel.
     */
    protected ValueModel ancestorValue;

    public AbstractPropertyValueEditor(Project project, String caption) {
        super(project, caption);

        setWidth(800, Unit.PIXELS);
    }

    /**
     * The order matters: rebuild the model from the row's current cells, merge in ancestor values,
     * then push the model into _ITEM_ and mark the table dirty so it repaints.
     */
    protected void updateInheritanceState(int rowId) {
        if (editorInitialized) {
            if (ancestorValue != null) {
                Item rowItem = container.getItem(rowId);
                ValueModel valueModel = writeItem(rowItem);
                ValueModel ancestorValue = valueModel.getAncestorModel();
                if (ancestorValue != null) {
                    // A fresh set for each update, passed to processValueInheritance to track
                    // which models it has handled.
                    Set<ValueModel> processed = new HashSet<>();
                    InheritanceManager.processValueInheritance(valueModel, ancestorValue, processed);
                    editorInitialized = false;
                    Property property = container.getItem(rowId).getItemProperty("_ITEM_");
                    FormHelper.setPropertyValue(property, valueModel);
                    table.markAsDirty();
                    editorInitialized = true;
                }
            }
        }
    }

    /**
     * The listener captures rowId, so each change to that cell re-runs inheritance for exactly
     * that row.
     */
    protected void addPropertyListener(String name, int rowId) {
        ((ValueChangeNotifier) container.getContainerProperty(rowId, name)).addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                updateInheritanceState(rowId);
            }
        });
    }

    protected abstract ValueModel writeItem(Item item);

    // If null returned as value then that property is removed from map

    protected void writeProperty(String property, Item rowItem, ValueModel valueModel, Object def) {
        Object value = rowItem.getItemProperty(property).getValue();
        Object ancestorValue = null;
        if (valueModel.getAncestorModel() != null) {
            ancestorValue = valueModel.getAncestorModel().getPropertyValue(property);
        }
        if (value != null) {
            if (value instanceof Boolean) {
                Boolean defValue = (Boolean) def;
                Boolean bValue = (Boolean) value;
                // The ancestor's stored text goes through Boolean.valueOf, so any text other than
                // true, ignoring case, reads as false.
                Boolean bAncestorValue = ancestorValue == null ? null : Boolean.valueOf(ancestorValue.toString());
                // If we have ancestor value and have them set and both same
                if (bAncestorValue != null) {
                    // Example: ancestor true and cell false stores false; ancestor true and cell
                    // true stores the ancestor's own text.
                    if (!ObjectUtils.equals(bAncestorValue, bValue)) {
                        valueModel.setPropertyValue(property, bValue.toString());
                    } else {
                        // If have inherit property then set as de facto at ancestor value
                        valueModel.setPropertyValue(property, ancestorValue.toString());
                    }
                }
                // If we don't have inherit property - so then set only these ones that differ from default value
                else if (!ObjectUtils.equals(value, defValue)) {
                        valueModel.setPropertyValue(property, bValue.toString());
                } else {
                    valueModel.getProperties().remove(property);
                }
            } else {
                // Non-Boolean values are stored as text, and an empty string becomes null.
                valueModel.setPropertyValue(property, Strings.emptyToNull(ObjectUtils.toString(value)));
            }
        } else {
            valueModel.getProperties().remove(property);
        }
    }
}
