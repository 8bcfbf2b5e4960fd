/*
 * Base for table editors whose rows turn into ValueModel objects that can inherit values from an
 * ancestor model. Subclasses implement writeItem to build a ValueModel from a row and use
 * writeProperty to copy each column into it. Listeners added with addPropertyListener rerun the
 * inheritance processing whenever a watched cell changes, then write the result back into the
 * row's "_ITEM_" property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractPropertyValueEditor extends AttributeDataAwarePropertyEditor
        implements ObjectPropertyHandler {

    /**
     * Stays false until a subclass finishes loading; while false, cell changes do not trigger
     * inheritance processing.
     */
    protected boolean editorInitialized = false;
    protected ValueModel ancestorValue;

    public AbstractPropertyValueEditor(App app, String tabTitle) {
        super(app, tabTitle);
        // The editor window is fixed at 800 pixels wide.
        setWidth(800, Sizeable.Unit.PIXELS);
    }

    protected void updateInheritanceState(int itemId) {
        if (editorInitialized && ancestorValue != null) {
            ValueModel value = writeItem(container.getItem(itemId));
            if (value.getAncestorModel() != null) {
                // A new set is passed on each call, so elements processed in an earlier update are
                // not skipped.
                Set processedElements = new HashSet<>();
                InheritanceManager.processValueInheritance(value, value.getAncestorModel(), processedElements);
                // The flag is cleared around the write-back, so any updateInheritanceState call
                // set off by this property change returns at once instead of recursing.
                editorInitialized = false;
                FormHelper.setPropertyValue(container.getItem(itemId).getItemProperty("_ITEM_"), value);
                table.markAsDirty();
                editorInitialized = true;
            }
        }
    }

    protected void addPropertyListener(String propertyId, int itemId) {
        ((Property.ValueChangeNotifier) container.getContainerProperty(itemId, propertyId))
                .addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        updateInheritanceState(itemId);
                    }
                });
    }

    protected void writeProperty(String propertyId, Item item, ValueModel valueModel, Object defaultValue) {
        Object value = item.getItemProperty(propertyId).getValue();
        // This local shadows the editorInitialized-paired field of the same name; it holds only
        // this property's ancestor text.
        Object ancestorValue = null;
        if (valueModel.getAncestorModel() != null) {
            ancestorValue = valueModel.getAncestorModel().getPropertyValue(propertyId);
        }
        if (value != null) {
            if (value instanceof Boolean) {
                Boolean defaultBoolean = (Boolean) defaultValue;
                Boolean booleanValue = (Boolean) value;
                // The ancestor text becomes true only for "true" in any case; any other text
                // parses as false.
                Boolean booleanAncestorValue = ancestorValue == null ? null : Boolean.valueOf(ancestorValue.toString());
                // Without an ancestor value a Boolean is stored only when it differs from the
                // default: default false and value true stores "true", value false removes the
                // key. With an ancestor value a key is always stored, either this value or the
                // ancestor's own text when they match.
                if (booleanAncestorValue == null) {
                    if (!ObjectUtils.equals(booleanValue, defaultBoolean)) {
                        valueModel.setPropertyValue(propertyId, booleanValue.toString());
                    } else {
                        valueModel.getProperties().remove(propertyId);
                    }
                } else if (!ObjectUtils.equals(booleanAncestorValue, booleanValue)) {
                    valueModel.setPropertyValue(propertyId, booleanValue.toString());
                } else {
                    valueModel.setPropertyValue(propertyId, ancestorValue.toString());
                }
            } else {
                // Non-Boolean values are stored as text, with an empty string turned into null.
                valueModel.setPropertyValue(propertyId, Strings.emptyToNull(ObjectUtils.toString(value)));
            }
        } else {
            valueModel.getProperties().remove(propertyId);
        }
    }

    protected abstract ValueModel writeItem(Item item);
}
